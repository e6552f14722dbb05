/*
 * Shows the signed-in user's profile, read from the ServerSession singleton: username, last name,
 * first name and email. A blank name or email is replaced by a placeholder drawn in the disabled
 * text colour, so a missing value looks different from a real one. A button opens
 * ResetPasswordActivity. The screen is built in onCreate only when the connection check returns
 * false. Any exception while filling the fields is shown through ActivityUtils, and receivers are
 * still registered afterwards.
 */
package net.pelvera.geniosomobile.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import net.pelvera.geniosomobile.PelveraMobile;
import net.pelvera.geniosomobile.R;

import app.server.ServerSession;
import app.util.ActivityUtils;
import app.util.StringUtils;

public class ProfiloUtenteActivity extends BaseCartActivity {

    // =============================================================[ Initialization ]===

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyActionBarIcon();

        // The layout, the fields and registerReceivers are all skipped when
        // checkConnectionOrShowError returns true, which leaves the activity with no content view.
        if (!ActivityUtils.checkConnectionOrShowError(this)) {
            setContentView(R.layout.activity_profilo_utente);
            try {
                ((TextView) findViewById(R.id.textUsername)).setText(ServerSession.getInstance().getUsername());
                // LastName.
                String lastName = ServerSession.getInstance().getUserLastName();
                // StringUtils.isBlank picks either the placeholder or the value. Both branches set
                // the text and the colour together, so the field always shows one consistent
                // state.
                if (StringUtils.isBlank(lastName)) {
                    ((TextView) findViewById(R.id.textCognome)).setText("(Nessuno)");
                    ((TextView) findViewById(R.id.textCognome)).setTextColor(this.getResources().getColor(R.color.primary_text_disabled_material_light));
                }
                else {
                    ((TextView) findViewById(R.id.textCognome)).setText(lastName);
                    ((TextView) findViewById(R.id.textCognome)).setTextColor(this.getResources().getColor(R.color.primary_text_default_material_light));
                }
                // FirstName.
                String firstName = ServerSession.getInstance().getUserFirstName();
                if (StringUtils.isBlank(firstName)) {
                    ((TextView) findViewById(R.id.textNome)).setText("(Nessuno)");
                    ((TextView) findViewById(R.id.textNome)).setTextColor(this.getResources().getColor(R.color.primary_text_disabled_material_light));
                }
                else {
                    ((TextView) findViewById(R.id.textNome)).setText(firstName);
                    ((TextView) findViewById(R.id.textNome)).setTextColor(this.getResources().getColor(R.color.primary_text_default_material_light));
                }
                // Email.
                String email = ServerSession.getInstance().getNormalizedEmail();
                // The email field follows the same pattern as the names, using the session's
                // normalized email and its own placeholder text.
                if (StringUtils.isBlank(email)) {
                    ((TextView) findViewById(R.id.textEmail)).setText("(Nessuna)");
                    ((TextView) findViewById(R.id.textEmail)).setTextColor(this.getResources().getColor(R.color.primary_text_disabled_material_light));
                }
                else {
                    ((TextView) findViewById(R.id.textEmail)).setText(email);
                    ((TextView) findViewById(R.id.textEmail)).setTextColor(this.getResources().getColor(R.color.primary_text_default_material_light));
                }
                ((Button) findViewById(R.id.buttonChangePassword)).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // In a demo session this continues only if PelveraMobile allows
                        // UtenteResetPassword in demo; outside demo the check is passed. The
                        // service must also be reported available, or the click does nothing here.
                        if (!ServerSession.getInstance().isDemo() || PelveraMobile.isAllowedInDemo(ProfiloUtenteActivity.this, "UtenteResetPassword")) {
                            if (PelveraMobile.isServiceAvailable(ProfiloUtenteActivity.this, "UtenteResetPassword")) {
                                Intent intent = new Intent(ProfiloUtenteActivity.this, ResetPasswordActivity.class);
                                // Request code 3 marks this launch. ResetPasswordActivity sets
                                // RESULT_OK after a successful change.
                                startActivityForResult(intent, 3);
                            }
                        }
                    }
                });
            } catch (Exception e) {
                // A failure while reading the session or wiring the views is reported, but
                // onCreate still goes on to registerReceivers below.
                ActivityUtils.showException(this, e);
            }
            registerReceivers();
        }
    }
}
