package ak.presenter;

import android.text.SpannableString;

/**
 * Looks up an enterprise server by the id the user types (or by a scanned server string) and
 * chooses it.
 */
public interface ChooseEnterprisePresenter {
    void init();

    void queryEnterprise(String id, boolean isHeightVersion);

    void loadServer(String serverData);

    void chooseEnterprise(boolean isNewEnterpriseServer);

    void chooseEnterpriseAgain();

    SpannableString getTrailServerSpannableString();
}
