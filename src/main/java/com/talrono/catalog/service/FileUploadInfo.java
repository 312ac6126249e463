/*
 * Plain holder for one file's upload request before it is queued.
 */
package com.talrono.catalog.service;

public class FileUploadInfo {
	public String link_id;
	public String name;
	public String number;
	public String comment;
	public String local_file_path;
	public boolean publish;
}
