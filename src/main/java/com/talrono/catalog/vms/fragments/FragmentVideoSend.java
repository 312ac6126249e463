package com.talrono.catalog.vms.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.talrono.R;
import com.talrono.catalog.data.DbAdapter;
import com.talrono.catalog.service.FileUploadInfo;
import com.talrono.catalog.service.FileUploadService;
import com.talrono.catalog.utils.Utils;
import com.talrono.catalog.vms.ActivityMain;

/**
 * The sender's name, number and comment for the video message; Send queues the upload.
 */
public class FragmentVideoSend extends Fragment {

	private EditText mName;
	private EditText mNumber;
	private EditText mComment;
	private Switch mPublish;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.catalog_vms_fragment_video_send, null);
		final Bundle args = getArguments();
		((TextView) v.findViewById(R.id.title)).setText(args.getString("company_name"));
		mName = (EditText) v.findViewById(R.id.name);
		mNumber = (EditText) v.findViewById(R.id.number);
		mComment = (EditText) v.findViewById(R.id.comment);
		mPublish = (Switch) v.findViewById(R.id.publish);
		// link_id must be present. Only "vtw:" links show the publish switch.
		boolean vtw = args.getString("link_id").startsWith("vtw:");
		mPublish.setVisibility(vtw ? View.VISIBLE : View.GONE);
		// The switch starts from the saved preference. info.publish takes the switch's state even
		// while it is hidden.
		mPublish.setChecked("public".equals(Utils.getVtwPublish(getActivity())));
		// leaving before the message is sent asks first
		((ActivityMain) getActivity()).setFlagShowExitDialog();

		v.findViewById(R.id.button_vms_send).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityMain activity = (ActivityMain) getActivity();
				// Only the number is required, and whitespace alone counts as empty. The number is
				// stored untrimmed. Name and comment may be empty.
				if (mNumber.getText().toString().trim().length() == 0) {
					activity.ShowToast(getString(R.string.catalog_str_vms_enter_number), 1);
					return;
				}
				FileUploadInfo info = new FileUploadInfo();
				info.link_id = args.getString("link_id");
				info.name = mName.getText().toString();
				info.number = mNumber.getText().toString();
				info.comment = mComment.getText().toString();
				info.local_file_path = args.getString("video_file_path");
				info.publish = mPublish.isChecked();
				// The upload is only queued to the service. The history row is written and the
				// activity closed without waiting for it to finish.
				FileUploadService.getInstance(activity).upload(info);
				DbAdapter.getDbAdapter(activity).AddHistoryItem(args.getLong("company_id"), info.link_id,
						args.getString("company_name"), Utils.getCurrentTime(), args.getString("cl_server"),
						args.getString("cs_server"), args.getString("op_server"), DbAdapter.VIDEO_MESSAGE);
				activity.ShowToast(getString(R.string.catalog_str_vms_sent), 0);
				activity.finish();
			}
		});
		return v;
	}
}
