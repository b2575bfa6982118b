package com.obvotix.util;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcelable;

public class NfcUtil {

	/**
	 * The NDEF messages of a scanned tag. An intent carrying none gives one message holding one empty
	 * record, so callers can always read the first record's payload (it is empty).
	 */
	public static NdefMessage[] getNdefMessages(Intent intent) {
		Parcelable[] raw = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
		if (raw != null && raw.length > 0) {
			NdefMessage[] messages = new NdefMessage[raw.length];
			for (int i = 0; i < raw.length; i++) {
				// The extra comes as Parcelable[], so each entry is cast into a typed array.
				messages[i] = (NdefMessage) raw[i];
			}
			return messages;
		}
		// A TNF_EMPTY record must have an empty type, id and payload, hence the three zero-length
		// arrays.
		NdefRecord empty = new NdefRecord(NdefRecord.TNF_EMPTY, new byte[0], new byte[0], new byte[0]);
		return new NdefMessage[] { new NdefMessage(new NdefRecord[] { empty }) };
	}
}
