/*
 * Builds a diagnostic report on a background task and hands it to an email app. send stores the
 * context and extra text in static fields and starts CollectLogTask. The task shows a cancelable
 * wait dialog, writes the report through Utils.executeShell, then closes the dialog and opens a
 * share chooser with the file attached, or shows a toast when no file came back. Cancelling the
 * dialog cancels the running task, and its onCancelled closes the dialog. All state is static, so
 * a second send replaces the context, extra text and task of the first.
 */
package com.calvinex.plugin.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.format.DateFormat;
import android.widget.Toast;

import com.calvinex.plugin.R;

import java.io.File;

public class Logcat {
    private static final String TAG = "TBPlayer/Logcat";

    // dialog for wait
    private static ProgressDialog mProgressDialog;
    /**
     * Kept so that cancelling the dialog can reach the running task; it is cleared only when a
     * running task is cancelled.
     */
    private static CollectLogTask mCollectLogTask;
    /**
     * The dialog, the toast and startActivity all use this context, so it must be able to host a
     * dialog window.
     */
    private static Context mContext;
    /**
     * Never null once send has run; it is placed into the email body.
     */
    private static String mAdditionParams;

    public static void send(Context context, String additionParams) {
        mContext = context;
        // A null argument becomes an empty string, so the body shows nothing after "Addition
        // params:" instead of "null".
        mAdditionParams = additionParams == null ? "" : additionParams;
        // execute() returns the task itself, hence the cast; it must be called on the main thread,
        // where onPreExecute shows the dialog at once.
        mCollectLogTask = (CollectLogTask) new CollectLogTask().execute();
    }

    // Файл, содержащий все отладочную информацию о системе
    public static File getFileReport() {
        // The name carries a time stamp to the second, so two reports made in the same second
        // share one name and the later one overwrites the first.
        String filename = String.format("report_%s.log", DateFormat.format("yyyyMMdd_kkmmss", System.currentTimeMillis()));

        // Every command runs in one shell, and their standard output is joined in this order into
        // a single file; null comes back when the shell cannot be run or the file cannot be
        // written.
        return Utils.executeShell(filename,
                /* Version of Kernel */
                "cat /proc/version",

                /* Information of CPU */
                "cat /proc/cpuinfo",

                /* Information of Stats */
                "cat /proc/stat",
                /* Information of Memory */
                "cat /proc/meminfo",
                /* Information of Mounts */
                "cat /proc/mounts",
                /* Information of Disk */
                "df",
                /* Information of Build Property */
                "cat /system/build.prop",

                /* Logcat */
                "logcat -v time -d"
        );
    }

    private static void showProgressDialog() {
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setMessage("Send logs...");
        // Being cancelable lets the back key cancel the dialog, and the listener then cancels the
        // task.
        mProgressDialog.setCancelable(true);
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancelCollectTask();
            }
        });

        mProgressDialog.show();
    }

    private static void dismissProgressDialog() {
        // The field is reset only when the dialog was showing; one that is already hidden stays
        // referenced.
        if (mProgressDialog != null) {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
        }
    }

    private static void cancelCollectTask() {
        if (mCollectLogTask != null) {
            // Only a RUNNING task is cancelled; a pending or finished one is left alone.
            if (mCollectLogTask.getStatus() == AsyncTask.Status.RUNNING) {
                // cancel(true) interrupts the worker thread, and AsyncTask then calls onCancelled
                // instead of onPostExecute.
                mCollectLogTask.cancel(true);
                mCollectLogTask = null;
            }
        }
    }


    private static class CollectLogTask extends AsyncTask<Void, Void, File> {

        @Override
        protected void onPreExecute() {
            showProgressDialog();
        }

        @Override
        protected File doInBackground(Void... params) {
            // Runs on the worker thread, since reading the shell output can take a while.
            return getFileReport();
        }

        @Override
        protected void onPostExecute(File file) {
            dismissProgressDialog();

            // A null file means executeShell failed, so the user only gets a toast.
            if (file != null) {
                // The subject is this device's ANDROID_ID in upper case.
                final String emailSubject = Utils.getAndroidID();
                // For example, version name "1.2" and code 12 give "Version application: 1.2
                // (12)". The text ends with "Your message: " so the user can type after it.
                final String emailText = String.format("Version application: %s (%d)\n\nAddition params: %s\n\nYour message: ",
                        Utils.getVersionName(), Utils.getVersionCode(), mAdditionParams);

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The recipient comes from the "reportEmail" setting, which has a built-in
                // default.
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{Preference.getReportEmail()});
                // Тема письма
                intent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
                // Тест письма
                intent.putExtra(Intent.EXTRA_TEXT, emailText);
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                mContext.startActivity(Intent.createChooser(intent, "Select"));

            } else {
                Toast.makeText(mContext, R.string.toast_cannot_send_logs, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onCancelled() {
            dismissProgressDialog();
        }
    }
}
