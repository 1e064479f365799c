package com.telrira.utils;

/**
 * The outcomes of Updater.checkUpdate: exactly one of them is called for each check.
 */
public interface UpdateInterface {
	void onSuccess();

	void onCancel();

	void onFail();

	void onContinue();
}
