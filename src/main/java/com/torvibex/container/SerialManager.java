/*
 * Activates products by serial number and announces expired serials. A permission action leads to
 * startSerialCheck, which cancels any earlier check and starts a SerialVerifyTask. That task shows
 * a cancelable progress dialog, sends the serial with a device id in the background, and turns the
 * reply into a SUCCESS or ERROR array of message strings. The shared handleResult saves the serial
 * for each product and notifies listeners on success. It shows the result at once if the activity
 * session is open, and otherwise sends a pending result that handlePendingResult later shows.
 * ExpiredSerialNotifier, driven by processSerials, shows a one-time dialog for expired serials,
 * recording announced ones in preferences and forgetting them once they are valid again.
 */
package com.torvibex.container;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.Spanned;
import android.util.Pair;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.catalog.AppSettings;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.dialogs.DialogFactory;
import com.torvibex.container.layout.DeviceUtils;
import com.torvibex.container.layout.ResourceHelper;
import com.torvibex.dictionary.LaunchApplication;
import com.torvibex.permission.PermissionHolder;
import com.evrivo.branding.BrandSpecs;
import shdd.android.components.request.IdProvider;
import shdd.android.components.request.Response;
import shdd.android.components.remote.request.SerialClient;
import shdd.android.components.request.SerialResponseParser;
import shdd.android.components.request.SerialResponseParserV5;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Manages entering of serial numbers user enters in order to activate his/her product.
 */
public class SerialManager
{
    public interface SerialListener
    {
        void onProductsChanged(LinkedList<Product2> changedProducts);
    }

    /**
     * Pairs a product with the serial saved for it; the expiry notifier keys its record on the
     * serial alone.
     */
    public static class SerialEntry
    {
        final Product2 product;
        final String serial;

        public SerialEntry(Product2 product, String serial)
        {
            this.product = product;
            this.serial = serial;
        }
    }

    private static class SerialVerifyTask extends PendingSerialResult
    {
        /**
         * Both fields are created in start. startSerialCheck calls start right after construction,
         * before anything can call cancel, which dereferences them.
         */
        private ProgressDialog progressDialog;
        private AsyncTask<Void, Void, Object> verifyTask;

        private SerialVerifyTask(ActionBarActivity activity, Dialog dialog, LinkedList<Product2> products, String serial)
        {
            super(activity, dialog, products, serial);
        }

        @Override protected void start()
        {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(activity.getString(R.string.enter_serial_progress_text));
            // Back-cancelling goes through the manager. That marks this check finished, so a late
            // server answer neither saves nor shows anything.
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override public void onCancel(DialogInterface dialog)
                {
                    SerialManager.getInstance().dismissActiveDialog();
                }
            });
            progressDialog.show();
            verifyTask =
                new AsyncTask<Void, Void, Object>()
                {
                    // Parses validUntil as yyyy-MM-dd with the US locale into a calendar. On a
                    // ParseException the calendar keeps the current time.
                    private Calendar toCalendar(SerialResponseParserV5 parser)
                    {
                        Calendar c = Calendar.getInstance();
                        try
                        {
                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                            c.setTimeInMillis(format.parse(parser.getValidUntil()).getTime());
                        }
                        catch (ParseException ex)
                        {
                            ex.printStackTrace();
                        }
                        return c;
                    }

                    // Returns a parser only for a Response with NO_ERROR whose data is a V5
                    // parser. Anything else, including an Exception returned from the background,
                    // gives null.
                    private SerialResponseParserV5 extractParser(Object result)
                    {
                        if (result instanceof Response)
                        {
                            Response response = (Response)result;
                            if (response.getErrorCode() == Response.ErrorCode.NO_ERROR)
                            {
                                if (response.getData() instanceof SerialResponseParserV5)
                                    return (SerialResponseParserV5)response.getData();
                            }
                        }
                        return null;
                    }

                    @Override protected Object doInBackground(Void... params)
                    {
                        try
                        {
                            // wait may only be called while holding the object's monitor; without
                            // this block it would throw IllegalMonitorStateException.
                            synchronized(this)
                            {
                                wait(789);  // short pause before the request is sent
                            }
                            // The provider reads the device id from DeviceUtils each time getId is
                            // called.
                            IdProvider source = createDeviceIdSource(activity);
                            return new SerialClient(source).send(serial);
                        }
                        catch (Exception ex)
                        {
                            // Any failure, including an interrupt caused by cancel(true), is
                            // returned as the result. extractParser then yields null and the
                            // generic server error follows.
                            return ex;
                        }
                    }

                    @Override protected void onPostExecute(Object result)
                    {
                        super.onPostExecute(result);
                        // The progress dialog is closed before any outcome is handled.
                        progressDialog.dismiss();

                        SerialResponseParserV5 parser = extractParser(result);

                        if (parser != null)
                        {
                            // A finished parser is reported as a server error whatever its status.
                            if (parser.isFinished())
                            {
                                handleResult(new Pair<ResultCode, String[]>(ResultCode.ERROR,
                                    new String[]{activity.getString(R.string.enter_serial_server_error)}));
                            }
                            else
                            {
                                // Success carries two strings, or three when the server sent
                                // validUntil. handleResult saves the third as the expiry. Example:
                                // with no validUntil the array is {congratulations, accepted text}
                                // and each serial is saved with a null expiry.
                                if (parser.getStatus() == SerialResponseParser.Status.ACCEPTED)
                                {
                                    // Serial was accepted
                                    if (parser.getValidUntil() == null)
                                    {
                                        handleResult(new Pair<ResultCode, String[]>(ResultCode.SUCCESS,
                                            new String[]{activity.getString(R.string.enter_serial_congratulations),
                                            BrandSpecs.getInstance().getSerialAcceptedText(activity, null, products)}));
                                    }
                                    else
                                    {
                                        handleResult(new Pair<ResultCode, String[]>(ResultCode.SUCCESS,
                                            new String[]{activity.getString(R.string.enter_serial_congratulations),
                                            BrandSpecs.getInstance().getSerialAcceptedText(activity, toCalendar(parser), products), parser.getValidUntil()}));
                                    }
                                }
                                else
                                {
                                    // Some sort of error
                                    handleResult(new Pair<ResultCode, String[]>(ResultCode.ERROR,
                                        BrandSpecs.getInstance().getSerialErrors(activity, parser)));
                                }
                            }
                        }
                        else
                        {
                            // Only an IO_ERROR response gets the no-network message; every other
                            // failure gets the generic server error.
                            if (result instanceof Response && ((Response)result).getErrorCode() == Response.ErrorCode.IO_ERROR)
                            {
                                handleResult(new Pair<ResultCode, String[]>(ResultCode.ERROR,
                                    new String[]{activity.getString(R.string.enter_serial_no_network_connection)}));
                            }
                            else
                            {
                                handleResult(new Pair<ResultCode, String[]>(ResultCode.ERROR,
                                    new String[]{activity.getString(R.string.enter_serial_server_error)}));
                            }
                        }
                    }
                };

            Utils.executeParallel(verifyTask);
        }

        @Override protected void cancel()
        {
            // After cancel, AsyncTask runs onCancelled instead of onPostExecute, so a cancelled
            // check reaches no result handling.
            if (verifyTask.getStatus() != AsyncTask.Status.FINISHED)
                verifyTask.cancel(true);
            if (progressDialog.isShowing())
                progressDialog.dismiss();
        }

        private IdProvider createDeviceIdSource(final Context context)
        {
            return new IdProvider()
            {
                @Override public String getId()
                {
                    return DeviceUtils.getDeviceId(context);
                }
            };
        }
    }

    /**
     * Holds one check's activity, serial-entry dialog, products and serial. It turns a SUCCESS or
     * ERROR result into saved serials, listener calls and either a dialog or a pending result.
     */
    private abstract static class PendingSerialResult
    {
        /**
         * Set by dismissActiveDialog; once true, handleResult saves and shows nothing.
         */
        boolean finished;
        final ActionBarActivity activity;
        final Dialog dialog;
        final String serial;
        final LinkedList<Product2> products;

        private PendingSerialResult(ActionBarActivity activity, Dialog dialog, LinkedList<Product2> products, String serial)
        {
            this.activity = activity;
            this.dialog = dialog;
            this.products = products;
            this.serial = serial;
        }

        final void handleResult(Pair<ResultCode, String[]> result)
        {
            // Cleared first, and only when this check is still the manager's active one, so a
            // newer check started meanwhile stays active.
            SerialManager.getInstance().clearActiveDialog(this);
            if (!finished)
            {
                switch (result.first)
                {
                    case SUCCESS:
                        for (Product2 product : products)
                        {
                            // A three-element result means the server sent an expiry date, and the
                            // same date is saved for every product.
                            String validUntil = (result.second.length == 3) ? result.second[2] : null;
                            LicenseType.saveSerial(product, serial, validUntil);
                        }
                        SerialManager.getInstance().notifyListeners(products);
                        // With an open session the products dialog is shown directly. Otherwise
                        // the result travels as pending result 6666 and handlePendingResult shows
                        // it later.
                        if (activity.isSessionOpen())
                            GameDialogs.showProductsDialog(activity, result.second[0], result.second[1], products.toArray(new Product2[products.size()]));
                        else
                            sendResult(6666, result, products);
                        // The serial-entry dialog is dismissed only on success; on error it is
                        // left open.
                        dialog.dismiss();
                        break;

                    case ERROR:
                        // On error only the first message is shown, or sent as pending result
                        // 5555.
                        if (activity.isSessionOpen())
                            DialogFactory.showErrorDialog(activity, result.second[0]);
                        else
                            sendResult(5555, result, products);
                        break;

                    default:
                        // Reached only for a ResultCode other than SUCCESS or ERROR.
                        throw new IllegalArgumentException();
                }
            }
        }

        protected abstract void cancel();

        protected abstract void start();

        private void sendResult(int key, Pair<ResultCode, String[]> results, LinkedList<Product2> products)
        {
            // The current time in the action makes each intent distinct; the request code alone
            // tells success from error.
            Intent intent = new Intent("PENDING_SERIAL_" + System.currentTimeMillis());
            Bundle bundle = new Bundle();
            switch (key)
            {
                case 5555:
                    bundle.putSerializable("RESULT_SERIAL", results.second);
                    break;

                case 6666:
                    // Only product ids travel in the bundle, and handlePendingResult looks the
                    // products up again by id.
                    ArrayList<String> productIds = new ArrayList<>();
                    for (Product2 product : products)
                        productIds.add(product.id);
                    bundle.putSerializable("RESULT_SERIAL", results.second);
                    bundle.putSerializable("PRODUCT_IDS", productIds);
                    break;
            }
            intent.putExtras(bundle);
            // createPendingResult returns a PendingIntent that delivers back to this activity's
            // onActivityResult with key as the request code. Exceptions from send are ignored.
            PendingIntent pendingResult = activity.createPendingResult(key, intent, 0);
            try
            {
                pendingResult.send();
            }
            catch (Exception e) {}
        }
    }

    /**
     * Asks for READ_PHONE_STATE, then starts the check. handleResult ignores the permission
     * outcome, so the check runs whether or not it was granted.
     */
    public static class SerialPermissionAction extends PermissionHolder
    {
        final Dialog dialog;
        final LinkedList<Product2> products;
        final String serial;

        public SerialPermissionAction(ActionBarActivity activity, Dialog dialog, LinkedList<Product2> products,
                                      String serial)
        {
            super(activity, "android.permission.READ_PHONE_STATE");
            this.dialog = dialog;
            this.products = products;
            this.serial = serial;
        }

        @Override public Behaviour behaviour()
        {
            return Behaviour.SERIAL;
        }

        @Override public void handleResult(Result result)
        {
            SerialManager.getInstance().startSerialCheck(requireActivity(),
                dialog, products, serial);
        }
    }

    private static SerialManager instance;

    /**
     * Creates the shared manager lazily on the first call and returns that same object afterwards.
     */
    public static SerialManager getInstance()
    {
        if (instance == null)
            instance = new SerialManager();
        return instance;
    }

    /**
     * Because this is a set, a listener added twice is notified once per change.
     */
    private final HashSet<SerialListener> listeners = new HashSet<SerialListener>(2);
    /**
     * At most one check is active; starting another cancels and replaces it.
     */
    private PendingSerialResult activeDialog;

    private SerialManager()
    {
    }

    private void startSerialCheck(ActionBarActivity activity, Dialog dialog,
                                  LinkedList<Product2> products, String serial)
    {
        // Any running check is marked finished and cancelled first, so its late answer cannot save
        // or show anything.
        dismissActiveDialog();
        activeDialog = new SerialVerifyTask(activity, dialog, products, serial);
        activeDialog.start();
    }

    private void clearActiveDialog(PendingSerialResult result)
    {
        if (activeDialog == result)
            activeDialog = null;
    }

    private void notifyListeners(LinkedList<Product2> changedProducts)
    {
        for (SerialListener listener : listeners)
            listener.onProductsChanged(changedProducts);
    }

    public void addListener(SerialListener listener)
    {
        listeners.add(listener);
    }

    public void removeListener(SerialListener listener)
    {
        listeners.remove(listener);
    }

    /**
     * Shows one dialog listing expired serials not yet announced. It records each announced serial
     * in the SerialExpNotifier preferences under "exp-" plus the serial, storing the time shown,
     * and runs onDone after OK.
     */
    public static class ExpiredSerialNotifier
    {
        private final FragmentActivity activity;
        private final SharedPreferences p;
        private final Runnable onDone;

        public ExpiredSerialNotifier(FragmentActivity activity, Runnable onDone)
        {
            this.activity = activity;
            this.onDone = onDone;
            this.p = PrefsFile.getPrefs(LaunchApplication.getInstance(), PrefsFile.SerialExpNotifier);
        }

        /**
         * Checks only that the key exists; the stored time is never read.
         */
        private boolean isNotified(SerialEntry entry) {
            return p.contains(keyFor(entry));
        }

        private void clearNotified(SerialEntry entry) {
            if (p.contains(keyFor(entry))) {
                p.edit().remove(keyFor(entry)).apply();
            }
        }

        private String keyFor(SerialEntry entry) {
            return "exp-" + entry.serial;
        }

        private void showDialog(final List<SerialEntry> entries) {
            // With more than one entry, the plural string is used only when the locale resource is
            // "de"; every other locale keeps the singular string for any count.
            Spanned dialogText = Html.fromHtml(ResourceHelper.getFormattedString("enter_serial_expired_dialog", buildMessage(entries).toString()));
            if (entries.size() > 1) {
                if (LaunchApplication.getInstance().getResources().getString(R.string.locale).equals("de")) {
                    dialogText = Html.fromHtml(ResourceHelper.getFormattedString("enter_serial_expired_dialog_plural", buildMessage(entries).toString()));
                }
            }

            DialogFactory.showSingleButtonDialog(
                activity, null,
                dialogText,
                false,
                ResourceHelper.getString(R.string.ok),
                new Runnable() {
                    @Override
                    public void run() {
                        // Serials are marked only when OK is pressed; onDone then runs if one was
                        // given.
                        markNotified(entries);
                        if (onDone != null)
                            onDone.run();
                    }
                });
        }
        
        private StringBuilder buildMessage(List<SerialEntry> entries)
        {
            StringBuilder message = new StringBuilder();
            String sep = "";
            for(final SerialEntry entry: entries) {
                // Names are bold and separated by <br/>, since sep switches to <br/> after the
                // first entry. Example: products A and B give "<b>A</b><br/><b>B</b>" followed by
                // two breaks.
                message.append(sep).append("<b>").append(entry.product.getDisplayName(" ")).append("</b>");
                sep = (sep.isEmpty()) ? "<br/>":sep;
            }
            message.append("<br/><br/>");
            return message;
        }

        private List<SerialEntry> filterUnnotified(List<SerialEntry> entries) {
            // Works on a copy, so the caller's list is not changed.
            List<SerialEntry> l = new ArrayList<SerialManager.SerialEntry>(entries);
            Iterator<SerialEntry> iter = l.iterator();
            while(iter.hasNext()) {
                if (isNotified(iter.next()))
                    iter.remove();
            }
            return l;
        }

        private void markNotified(final List<SerialEntry> entries) {
            long now = System.currentTimeMillis();
            for(final SerialEntry entry: entries) {
                // Each entry gets its own editor and apply, and apply writes asynchronously.
                p.edit().putLong(keyFor(entry), now).apply();
            }
        }

        /**
         * Called for serials that are valid again, so they are announced anew if they expire
         * later.
         */
        void clearNotifications(List<SerialEntry> entries) {
            for(final SerialEntry entry: entries)
                clearNotified(entry);
        }

        /**
         * Returns true only when a dialog is shown, that is when at least one expired serial has
         * not been announced.
         */
        boolean showIfExpired(List<SerialEntry> entries) {
            List<SerialEntry> l = filterUnnotified(entries);
            if (!l.isEmpty()) {
                showDialog(l);
                return true;
            }

            return false;
        }
    }


    /**
     * Splits saved serials by license type: UNKNOWN counts as expired, SERIAL as valid, and other
     * types are ignored. Valid serials have their announced mark cleared, and the result tells
     * whether a dialog was shown. Example: one SERIAL entry and one UNKNOWN entry already marked
     * clears the first mark, shows nothing and returns false.
     */
    public boolean processSerials(ExpiredSerialNotifier notifier)
    {
        List<SerialEntry> expSerials = new ArrayList<>();
        List<SerialEntry> nonExpSerials = new ArrayList<>();
        for (SerialEntry entry : LicenseType.getSerialItems())
        {
            LicenseType type = LicenseType.typeOf(entry.product);
            if (type == LicenseType.UNKNOWN)
                expSerials.add(entry);
            else if (type == LicenseType.SERIAL)
                nonExpSerials.add(entry);
        }
        notifier.clearNotifications(nonExpSerials);
        return notifier.showIfExpired(expSerials);
    }

    /**
     * Shows a serial result that came back as a pending result (6666 success, 5555 error) because
     * no session was open when the server answered. Returns whether the result was one.
     */
    public boolean handlePendingResult(ActionBarActivity activity, int requestCode, Intent data)
    {
        // Any other request code, missing data or missing RESULT_SERIAL returns false, leaving the
        // result to the caller.
        if ((requestCode != 6666 && requestCode != 5555) || data == null || !data.hasExtra("RESULT_SERIAL"))
            return false;
        String[] messages = (String[]) data.getSerializableExtra("RESULT_SERIAL");
        if (requestCode == 6666)
        {
            List<Product2> products = new ArrayList<>();
            for (String id : (ArrayList<String>) data.getSerializableExtra("PRODUCT_IDS"))
            {
                // Ids no longer in the catalog are skipped, and the dialog lists the remaining
                // products.
                Product2 product = AppSettings.getInstance().findProduct(id);
                if (product != null)
                    products.add(product);
            }
            GameDialogs.showProductsDialog(activity, messages[0], messages[1], products.toArray(new Product2[products.size()]));
        }
        else
            DialogFactory.showErrorDialog(activity, messages[0]);
        return true;
    }

    /**
     * Also reached from the progress dialog's cancel listener. The check is marked finished before
     * cancel, so any result that still arrives is dropped.
     */
    public void dismissActiveDialog()
    {
        if (activeDialog != null)
        {
            activeDialog.finished = true;
            activeDialog.cancel();
            activeDialog = null;
        }
    }
}
