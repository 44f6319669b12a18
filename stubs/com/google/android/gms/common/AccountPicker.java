// Stand-in for Google Play services (play-services-auth), not the real library. The intent names
// the Play services account chooser; without Play services no activity answers it, so starting it
// throws ActivityNotFoundException (google-api-client's GoogleAccountCredential calls this).
package com.google.android.gms.common;

import android.accounts.Account;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public final class AccountPicker {

	private AccountPicker() {
	}

	public static Intent newChooseAccountIntent(Account selectedAccount, ArrayList<Account> allowableAccounts,
			String[] allowableAccountTypes, boolean alwaysPromptForAccount, String descriptionOverrideText,
			String addAccountAuthTokenType, String[] addAccountRequiredFeatures, Bundle addAccountOptions) {
		Intent intent = new Intent("com.google.android.gms.common.account.CHOOSE_ACCOUNT");
		intent.setPackage("com.google.android.gms");
		return intent;
	}
}
