/*
 * Collects the old, new and confirmation passwords, checks them on the UI thread and sends the
 * change to ServerSession from a background task. The changeTask field blocks a second submission
 * while a change is running; the task clears it when it finishes or is cancelled. The task's
 * pre-execute step creates the shared progressDialog and starts a one-second timer that shows the
 * dialog only for slow calls. Post-execute reports any error, closes the screen with RESULT_OK on
 * success, or puts focus back on the confirmation field on failure.
 */
package net.pelvera.geniosomobile.activities;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import net.pelvera.geniosomobile.PelveraMobile;
import net.pelvera.geniosomobile.R;

import app.server.ServerSession;
import app.util.ActivityUtils;

public class ResetPasswordActivity extends BaseCartActivity {

    private EditText oldPasswordField;
    private EditText newPasswordField;
    private EditText confirmPasswordField;
    private ProgressDialog progressDialog;
    private PasswordChangeTask changeTask;

    /**
     * Attempts to change the password using the data in the form.
     * If there are form errors (missing fields, unchanged or mismatching password), the
     * errors are presented and no actual password change is performed.
     */
    public void submitForm() {
        // A non-null changeTask means a change is still running, so repeated taps are ignored
        // until onPostExecute or onCancelled resets it.
        if (changeTask != null) {
            return;
        }
        // Reset errors.
        oldPasswordField.setError(null);
        newPasswordField.setError(null);
        confirmPasswordField.setError(null);
        // Store values at the time of the change attempt.
        String oldPassword = oldPasswordField.getText().toString();
        String newPassword = newPasswordField.getText().toString();
        String confirmPassword = confirmPasswordField.getText().toString();
        boolean cancel = false;
        // focusView ends up holding the first field with an error in form order, because each
        // later check sets it only while it is still null.
        View focusView = null;
        if (TextUtils.isEmpty(oldPassword)) {
            oldPasswordField.setError(getString(R.string.error_field_required));
            focusView = oldPasswordField;
            cancel = true;
        }
        if (TextUtils.isEmpty(newPassword)) {
            newPasswordField.setError(getString(R.string.error_field_required));
            if (focusView == null) {
              focusView = newPasswordField;
            }
            cancel = true;
        }
        // This check also runs when both fields are empty. Two empty strings are equal, so an
        // empty new password ends up with this message, replacing the required-field error set
        // just above.
        if (TextUtils.equals(oldPassword, newPassword)) {
            newPasswordField.setError(getString(R.string.error_new_password_no_changed));
            if (focusView == null) {
                focusView = newPasswordField;
            }
            cancel = true;
        }
        if (TextUtils.isEmpty(confirmPassword)) {
            confirmPasswordField.setError(getString(R.string.error_field_required));
            if (focusView == null) {
                focusView = confirmPasswordField;
            }
            cancel = true;
        }
        else {
            // The match is checked only when the confirmation is non-empty, so an empty
            // confirmation shows just the required error. Example: new "abc" with confirm "abd"
            // gives the no-match error.
            if (!TextUtils.equals(confirmPassword, newPassword)) {
                confirmPasswordField.setError(getString(R.string.error_confirm_password_no_match));
                if (focusView == null) {
                    focusView = confirmPasswordField;
                }
                cancel = true;
            }
        }
        if (cancel) {
            // There was an error; don't attempt change and focus the first form field with an error.
            focusView.requestFocus();
        } else {
            try {
                // All three values go to the task, because ServerSession.changePassword takes the
                // confirmation as well.
                changeTask = new PasswordChangeTask(oldPassword, newPassword, confirmPassword);
                // A failure to start is reported here, while server errors are handled in
                // onPostExecute.
                changeTask.execute((Void) null);
            } catch (Exception e) {
                ActivityUtils.showException(this, e);
            }
        }
    }

    // =============================================================[ Initialization ]===

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyActionBarIcon();

        if (!ActivityUtils.checkConnectionOrShowError(this)) {
            setContentView(R.layout.activity_change_password);
            // Set up the input fields.
            oldPasswordField = findViewById(R.id.oldPassword);
            newPasswordField = findViewById(R.id.newPassword);
            confirmPasswordField = findViewById(R.id.confirmPassword);
            // Set up the change password button.
            findViewById(R.id.buttonChangePassword).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    submitForm();
                }
            });
            registerReceivers();
        }
    }

    // =====================================================================[ Stop ]===

    @Override
    protected void onStop() {
        super.onStop();
        // progressDialog stays null until a task has run onPreExecute, hence the check. Dismissing
        // here stops the dialog from staying open after the activity is no longer visible.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Represents an asynchronous password change task.
     */
    private class PasswordChangeTask extends AsyncTask<Void, String, Boolean> {

        /**
         * error is written on the worker thread and read in onPostExecute, which AsyncTask runs on
         * the UI thread after doInBackground has returned.
         */
        private Exception error;
        private CountDownTimer timer;
        private final String oldPassword;
        private final String newPassword;
        private final String confirmPassword;

        PasswordChangeTask(String oldPassword, String newPassword, String confirmPassword) {
            this.oldPassword = oldPassword;
            this.newPassword = newPassword;
            this.confirmPassword = confirmPassword;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = false;
            try {
                // Any exception leaves result false and is kept in error, so the UI thread gets
                // both the failure and its cause.
                result = ServerSession.getInstance().changePassword(oldPassword, newPassword, confirmPassword);
            } catch (Exception e) {
                error = e;
            }
            return result;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // After an error is shown, success is false because result was never set, so the else
            // branch below also runs and moves focus to the confirmation field.
            if (error != null) {
                PelveraMobile.showError(ResetPasswordActivity.this, error);
            }
            if (success) {
                Toast toast = Toast.makeText(ResetPasswordActivity.this, "La password è stata cambiata correttamente.", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                setResult(RESULT_OK);
                finish();
            }
            else {
                confirmPasswordField.requestFocus();
            }
            // The timer is cancelled before the dialog is dismissed, so its onFinish cannot show
            // the dialog after the call has ended. Clearing changeTask lets submitForm start a new
            // change.
            timer.cancel();
            progressDialog.dismiss();
            changeTask = null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            progressDialog.setMessage(values[0]);
        }

        @Override
        protected void onCancelled() {
            // Same cleanup as the end of onPostExecute, without reporting any result.
            timer.cancel();
            progressDialog.dismiss();
            changeTask = null;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(ResetPasswordActivity.this);
            progressDialog.setTitle(getTitle());
            progressDialog.setIndeterminate(true);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // A non-cancelable dialog cannot be dismissed by the user while the request is
            // running.
            progressDialog.setCancelable(false);
            // Show the progress dialog only if the task takes longer than a second.
            timer = new CountDownTimer(1000, 1001) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // not used.
                }

                @Override
                public void onFinish() {
                    progressDialog.show();
                }
            };
            timer.start();
        }
    }

}
