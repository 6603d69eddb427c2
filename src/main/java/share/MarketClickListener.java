/*
 * Dialog button handler that opens the app store's details page for the package mapped from the
 * dialog's app code, using a market: URI view intent.
 */
package share;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

class MarketClickListener implements DialogInterface.OnClickListener
{
    final AppMissingDialog dialog;

    MarketClickListener(AppMissingDialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which)
    {
        Uri uri = Uri.parse("market://details?id=" + dialog.shareHelper.getAppPackage(dialog.appCode));
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // If no activity can handle market: URIs, the click does nothing.
        try
        {
            dialog.shareHelper.activity.startActivity(goToMarket);
        } catch (ActivityNotFoundException e)
        {
        }
    }
}
