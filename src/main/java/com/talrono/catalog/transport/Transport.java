package com.talrono.catalog.transport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

import android.util.Log;

import com.talrono.catalog.network.TalroNoHttpClient;
import com.talrono.catalog.utils.Consts;

/**
 * Session with the call centre. Commands are form posts to the CL server (action=...), the SDP and
 * ICE go as JSON to the proxy, and the centre's events come from the CS server by long poll
 * (GET /events?session=..., a JSON array of {"event": ...}). Nothing here blocks the caller.
 */
public class Transport {

	private static final String TAG = Transport.class.getSimpleName();

	public interface Observer {
		void onOpened(SessionSettings ss);
		void onClosed();
		void onJoined(String operatorId, String operatorName);
		void onChatStart(String chatType);
		void onForward(SessionSettings ss);
		void onSessionDescription(SessionDescription sdp);
		void onIceCandidate(IceCandidate ice);
		void onMuteVideo(boolean mute);
		void onInfoQueue(int queue);
		void onError(ErrorConnection error, SessionSettings ss);
		void onGetData(String nameOfGetData, boolean flag);
		void onSendData(TypeData type, String content);
		void onInitScenario(String scenarioId, String scenarioName);
		void onInitStep(String scenarioId, String stepId, String stepName);
		void onInitElement(String scenarioId, String stepId, String elementId, String elementName, String elementValue);
		void onOpenScenario(String scenarioId);
		void onOpenStep(String scenarioId, String stepId);
		void onNewValue(String scenarioId, String elementId, String elementName, String elementValue);
		void onEditValue(String scenarioId, String elementId, String elementName, String elementValue, String elementType);
		void onCloseScenario();
		void onSupportDTMF(boolean support);
	}

	public static class SessionSettings {
		public int allow_rate;
		public int allow_video_message;
		public int video_message_max_duration;

		static SessionSettings from(JSONObject json) {
			SessionSettings ss = new SessionSettings();
			ss.allow_rate = json.optInt("allow_rate");
			ss.allow_video_message = json.optInt("allow_video_message");
			ss.video_message_max_duration = json.optInt("video_message_max_duration");
			return ss;
		}
	}

	public enum ErrorConnection {
		NO_ANSWER, NO_ONLINE_OPERATORS, NO_INTERNET_CONNECTION, SERVER_ERROR
	}

	public enum TypeData {
		IMAGE, TEXT
	}

	private final String mCallLinkId;
	private final String mClServer;
	private final String mCsServer;
	private final String mOpServer;
	private final String mChatType;
	private final Observer mObserver;
	/** Commands go out one after another, in the order they were given; the rating comes after the close. */
	private final ExecutorService mCommands = new ThreadPoolExecutor(0, 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	/**
	 * Written on the command thread and read by the events thread and by later commands, hence
	 * volatile. mClosed is only ever set to true, so a Transport serves one session.
	 */
	private volatile String mSession;
	private volatile boolean mClosed;

	public Transport(String callLinkId, String clServer, String csServer, String opServer, String chatType, Observer observer) {
		mCallLinkId = callLinkId;
		mClServer = clServer;
		mCsServer = csServer;
		mOpServer = opServer;
		mChatType = chatType;
		mObserver = observer;
	}

	public void Open() {
		mCommands.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// The session is still null here, so the open form carries only the link and
					// the chat type.
					JSONObject answer = new JSONObject(command("open", "link", mCallLinkId, "chat_type", mChatType));
					// The session is set before startEvents, whose poll URL needs it. A reply with
					// a status other than 200 is an IOException and is reported as
					// NO_INTERNET_CONNECTION.
					mSession = answer.getString("session");
					mObserver.onOpened(SessionSettings.from(answer));
					startEvents();
				} catch (IOException e) {
					mObserver.onError(ErrorConnection.NO_INTERNET_CONNECTION, null);
				} catch (JSONException e) {
					mObserver.onError(ErrorConnection.SERVER_ERROR, null);
				}
			}
		});
	}

	/**
	 * Commands given before open has answered wait in the queue behind it. If open failed, they
	 * find no session and are dropped.
	 */
	public void Bye() {
		send("bye");
	}

	public void SendDTMF(String tone) {
		send("dtmf", "tone", tone);
	}

	public void SendRate(int rate) {
		send("rate", "rate", String.valueOf(rate));
	}

	public void SendAnswerForGetData(String dataName, String dataValue) {
		send("get_data", "name", dataName, "value", dataValue);
	}

	/**
	 * The action name comes from the caller and is sent as the command itself.
	 */
	public void SendAnswerForScenario(String scenarioId, String elementId, String elementValue, String action) {
		send(action, "scenario_id", scenarioId, "element_id", elementId, "value", elementValue);
	}

	/**
	 * SDP and ICE share the single command thread, so they leave in call order and after the open.
	 */
	public void SendSdp(SessionDescription sdp) {
		try {
			proxy(new JSONObject().put("type", sdp.type.canonicalForm()).put("sdp", sdp.description));
		} catch (JSONException e) {
			Log.e(TAG, e.toString());
		}
	}

	public void SendIce(IceCandidate c) {
		try {
			// label is the m-line index and id is the mid. dispatch reads candidate events with
			// the same keys.
			proxy(new JSONObject().put("type", "candidate").put("label", c.sdpMLineIndex).put("id", c.sdpMid)
					.put("candidate", c.sdp));
		} catch (JSONException e) {
			Log.e(TAG, e.toString());
		}
	}

	private void proxy(final JSONObject message) {
		mCommands.execute(new Runnable() {
			@Override
			public void run() {
				try {
					HttpPost post = new HttpPost(mOpServer);
					// The session is added when the message is sent, not when it is queued. With
					// no session, org.json's put with null leaves the key out.
					post.setEntity(new StringEntity(message.put("session", mSession).toString(), HTTP.UTF_8));
					post.setHeader("Content-Type", "application/json");
					execute(post);
				} catch (IOException | JSONException e) {
					Log.e(TAG, "proxy: " + e);
				}
			}
		});
	}

	/** A command on the open session; its failure is logged only. */
	private void send(final String action, final String... params) {
		mCommands.execute(new Runnable() {
			@Override
			public void run() {
				if (mSession == null) {
					return;
				}
				try {
					command(action, params);
				} catch (IOException e) {
					Log.e(TAG, action + ": " + e);
				}
			}
		});
	}

	private String command(String action, String... params) throws IOException {
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair("action", action));
		if (mSession != null) {
			form.add(new BasicNameValuePair("session", mSession));
		}
		// params are name and value pairs. An odd count throws ArrayIndexOutOfBoundsException on
		// the command thread.
		for (int i = 0; i < params.length; i += 2) {
			form.add(new BasicNameValuePair(params[i], params[i + 1]));
		}
		HttpPost post = new HttpPost(mClServer);
		post.setEntity(new UrlEncodedFormEntity(form, HTTP.UTF_8));
		return execute(post);
	}

	/**
	 * Any status other than 200 is an IOException, and a response with no entity gives "". The
	 * body is read before the status check, so the entity is consumed in both cases.
	 */
	private static String execute(HttpUriRequest request) throws IOException {
		request.getParams().setParameter(CoreProtocolPNames.USER_AGENT, Consts.VERSION_AGENT);
		HttpResponse response = TalroNoHttpClient.getInstance().getHttpClient().execute(request);
		String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
		if (response.getStatusLine().getStatusCode() != 200) {
			throw new IOException("status " + response.getStatusLine().getStatusCode());
		}
		return body;
	}

	/**
	 * The poll runs on its own thread because each GET blocks and would hold up the command queue.
	 * A poll left unanswered beyond the client's 20 s read timeout ends the loop as an error.
	 * Observer calls from here run on this thread; those from open run on the command thread.
	 */
	private void startEvents() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (!mClosed) {
					try {
						JSONArray events = new JSONArray(execute(new HttpGet(mCsServer + "/events?session=" + mSession)));
						// Stops in the middle of a batch once an event has closed the session.
						for (int i = 0; i < events.length() && !mClosed; i++) {
							dispatch(events.getJSONObject(i));
						}
					} catch (IOException | JSONException e) {
						Log.e(TAG, "events: " + e);
						mClosed = true;
						mObserver.onError(ErrorConnection.NO_INTERNET_CONNECTION, null);
					}
				}
			}
		}, "transport-events").start();
	}

	/**
	 * Unknown event names are ignored. "error" and "closed" set mClosed, so the poll stops after
	 * the current event.
	 */
	private void dispatch(JSONObject e) throws JSONException {
		String event = e.getString("event");
		if (event.equals("queue")) {
			mObserver.onInfoQueue(e.getInt("queue"));
		} else if (event.equals("joined")) {
			mObserver.onJoined(e.getString("operator_id"), e.getString("operator_name"));
		} else if (event.equals("chat_start")) {
			mObserver.onChatStart(e.getString("chat_type"));
		} else if (event.equals("forward")) {
			mObserver.onForward(SessionSettings.from(e));
		} else if (event.equals("sdp")) {
			mObserver.onSessionDescription(new SessionDescription(
					SessionDescription.Type.fromCanonicalForm(e.getString("type")), e.getString("sdp")));
		} else if (event.equals("candidate")) {
			// The IceCandidate constructor takes id, label, candidate, in that order.
			mObserver.onIceCandidate(new IceCandidate(e.getString("id"), e.getInt("label"), e.getString("candidate")));
		} else if (event.equals("mute_video")) {
			mObserver.onMuteVideo(e.getBoolean("mute"));
		} else if (event.equals("error")) {
			mClosed = true;
			// The error name must match an ErrorConnection constant. Settings are passed only when
			// the event has allow_rate.
			mObserver.onError(ErrorConnection.valueOf(e.getString("error")), e.has("allow_rate") ? SessionSettings.from(e) : null);
		} else if (event.equals("get_data")) {
			mObserver.onGetData(e.getString("name"), e.optBoolean("flag"));
		} else if (event.equals("send_data")) {
			mObserver.onSendData(TypeData.valueOf(e.getString("type")), e.getString("content"));
		} else if (event.equals("init_scenario")) {
			mObserver.onInitScenario(e.getString("scenario_id"), e.getString("scenario_name"));
		} else if (event.equals("init_step")) {
			mObserver.onInitStep(e.getString("scenario_id"), e.getString("step_id"), e.getString("step_name"));
		} else if (event.equals("init_element")) {
			mObserver.onInitElement(e.getString("scenario_id"), e.getString("step_id"), e.getString("element_id"),
					e.getString("element_name"), e.getString("element_value"));
		} else if (event.equals("open_scenario")) {
			mObserver.onOpenScenario(e.getString("scenario_id"));
		} else if (event.equals("open_step")) {
			mObserver.onOpenStep(e.getString("scenario_id"), e.getString("step_id"));
		} else if (event.equals("new_value")) {
			mObserver.onNewValue(e.getString("scenario_id"), e.getString("element_id"), e.getString("element_name"),
					e.getString("element_value"));
		} else if (event.equals("edit_value")) {
			mObserver.onEditValue(e.getString("scenario_id"), e.getString("element_id"), e.getString("element_name"),
					e.getString("element_value"), e.getString("element_type"));
		} else if (event.equals("close_scenario")) {
			mObserver.onCloseScenario();
		} else if (event.equals("support_dtmf")) {
			mObserver.onSupportDTMF(e.getBoolean("support"));
		} else if (event.equals("closed")) {
			mClosed = true;
			mObserver.onClosed();
		}
	}
}
