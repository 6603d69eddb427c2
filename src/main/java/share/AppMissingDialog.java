/*
 * Shows a dialog, when run, offering to download a missing client app; choosing Yes hands this
 * object to MarketClickListener, while No only closes the dialog.
 */
package share;

import android.app.AlertDialog;

class AppMissingDialog implements Runnable
{
    final ShareHelper shareHelper;
    final int appCode;


    AppMissingDialog(ShareHelper shareHelper, int appCode)
    {
        this.shareHelper = shareHelper;
        this.appCode = appCode;
    }

    @Override
    public void run()
    {
        new AlertDialog.Builder(shareHelper.activity)
                .setMessage("No Client App detected. Go to download now?")
                .setPositiveButton("Yes, Get it", new MarketClickListener(this))
                .setNegativeButton("No, thanks", null)
                .show();
    }


}
