package com.norsalor.bridgegate.web4.cloud.svc;

import com.norsalor.bridgegate.accountMgt.User;

import java.nio.file.Path;

import org.springframework.web.multipart.commons.CommonsMultipartFile;

/**
 * A file to save in the cloud: who sends it (user, account, address), the file, where it goes
 * (relative to the FTP user root, the account its first folder), whether it may replace a file of
 * that name and whether it is a photo just taken with a camera.
 */
public class UploadRequest {
	private final User user;
	private final String accountName;
	private final String remoteAddr;
	private final CommonsMultipartFile file;
	private final Path relativeTarget;
	private final boolean overwrite;
	private final boolean cameraPhoto;

	public UploadRequest(User user, String accountName, String remoteAddr, CommonsMultipartFile file, Path relativeTarget,
			boolean overwrite, boolean cameraPhoto) {
		this.user = user;
		this.accountName = accountName;
		this.remoteAddr = remoteAddr;
		this.file = file;
		this.relativeTarget = relativeTarget;
		this.overwrite = overwrite;
		this.cameraPhoto = cameraPhoto;
	}

	public User getUser() {
		return user;
	}

	public String getAccountName() {
		return accountName;
	}

	public String getRemoteAddr() {
		return remoteAddr;
	}

	public CommonsMultipartFile getFile() {
		return file;
	}

	public Path getRelativeTarget() {
		return relativeTarget;
	}

	public boolean isOverwrite() {
		return overwrite;
	}

	public boolean isCameraPhoto() {
		return cameraPhoto;
	}
}
