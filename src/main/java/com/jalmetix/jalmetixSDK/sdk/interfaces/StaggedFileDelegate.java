package com.jalmetix.jalmetixSDK.sdk.interfaces;

import java.io.File;

/**
 * Told when a downloaded (or cached) file is ready: the low-quality variant, then or instead the
 * full-quality one. A null file means the download failed.
 */
public interface StaggedFileDelegate {
	void StaggedFile_hqSuccess(String ID, File file);
	void StaggedFile_lqSuccess(String ID, File file);
}
