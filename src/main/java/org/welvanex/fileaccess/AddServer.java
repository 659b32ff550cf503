/*
 * Activity that lets the user add a server entry, or edit the stored entry whose id arrives in the
 * "edit" intent extra, by entering a URL, login credentials and optional basic-auth credentials.
 * In edit mode, fillDialog loads the saved record from ServerDb and pre-fills the form. Pressing
 * OK copies the form into a ServerInfo and requires only a non-empty URL. In edit mode it also
 * keeps the saved certificate. It then shows a progress dialog and hands the work to
 * AddServerChecker on a new thread. The checker calls back into this activity through
 * getStartServerListActivity, showBasicAuthentication and finish.
 */
package org.welvanex.fileaccess;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

@SuppressLint("DefaultLocale")
public class AddServer extends Activity {
    /**
     * Read from the intent in onCreate. AddServerChecker reads it through the getter after a
     * successful save to decide whether to open SelectServer.
     */
    private Boolean startServerListActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_server);
        
        Button ok = (Button) findViewById(R.id.button_add_server_ok);
        // A value of -1 means a new entry. Any id of 0 or more means editing that stored server,
        // and both the OK handler and the end of onCreate test for this.
        final long updateId = getIntent().getLongExtra("edit", -1);
        startServerListActivity = getIntent().getBooleanExtra("startServerListActivity", false);
        
        ok.setOnClickListener(new View.OnClickListener() {
            // An anonymous class has no constructor taking arguments, so init stores the activity
            // here right after construction. onClick depends on this having been set.
            private AddServer addServerActivity;

            @Override
            public void onClick(View v) {
                TextView urlView = (TextView) addServerActivity.findViewById(R.id.edit_server_url);
                TextView usernameView = (TextView) addServerActivity.findViewById(R.id.edit_server_username);
                TextView passwordView = (TextView) addServerActivity.findViewById(R.id.edit_server_password);
                CheckBox savePasswordCheck = (CheckBox) addServerActivity.findViewById(R.id.check_server_save_password);

                TextView basicUsernameView = (TextView) addServerActivity.findViewById(R.id.edit_server_basic_username);
                TextView basicPasswordView = (TextView) addServerActivity.findViewById(R.id.edit_server_basic_password);
                CheckBox basicSavePasswordCheck = (CheckBox) addServerActivity.findViewById(R.id.check_server_basic_save_password);

                // Clears errors left by an earlier attempt, since the checker may set them again
                // on this run.
                usernameView.setError(null);
                passwordView.setError(null);

                basicUsernameView.setError(null);
                basicPasswordView.setError(null);

                ServerInfo serverInfo = new ServerInfo();
                serverInfo.url = urlView.getText().toString();
                serverInfo.username = usernameView.getText().toString();
                serverInfo.password = passwordView.getText().toString();
                serverInfo.has_password = savePasswordCheck.isChecked();
                serverInfo.basic_username = basicUsernameView.getText().toString();
                serverInfo.basic_password = basicPasswordView.getText().toString();
                serverInfo.has_basic_password = basicSavePasswordCheck.isChecked();

                // Only the URL is checked locally. The credentials are judged later by the
                // server's login response.
                if (serverInfo.url.length() == 0)
                {
                    urlView.setError("Please enter server url");
                    urlView.requestFocus();
                }
                else
                {
                    // When editing, the certificate the user already accepted is copied over, so
                    // the checker trusts it instead of prompting again. A new entry starts with
                    // whatever certificate a fresh ServerInfo holds.
                    if (updateId >= 0)
                    {
                        ServerDb serverDb = new ServerDb(addServerActivity);
                        ServerInfo savedServerInfo = serverDb.getServerInfo(updateId);
                        serverInfo.certificate = savedServerInfo.certificate;
                    }

                    // Indeterminate dialog. It is dismissed from AddServerChecker, or left open
                    // while the certificate prompt waits for an answer.
                    ProgressDialog progressDialog = ProgressDialog.show(v.getContext(),
                            Defs.appName,
                            "Checking connectivity with server...", true);
                    // Network calls run off the UI thread. The checker posts every view change
                    // back through runOnUiThread.
                    new Thread(new AddServerChecker(addServerActivity, serverInfo, progressDialog, updateId)).start();
                }
            }

            // Returns this so the listener can be built, initialised and registered in one
            // expression.
            private View.OnClickListener init(AddServer addServerActivity) {
                this.addServerActivity = addServerActivity;
                return this;
            }

        }.init(this));

        CheckBox basicCheckBox = (CheckBox) findViewById(R.id.check_basic_auth);
        // Shows or hides the basic-auth fields to match the box. show/hideBasicAuthentication also
        // set this box, so the two stay in step whichever side starts the change.
        basicCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                {
                    showBasicAuthentication();
                }
                else
                {
                    hideBasicAuthentication();
                }
            }
        });

        Button cancel = (Button) findViewById(R.id.button_add_server_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Edit mode gets a different title and a form pre-filled from the stored record.
        if (updateId >= 0)
        {
            TextView textView1 = (TextView) findViewById(R.id.textView1);
            textView1.setText("Edit server");

            // Runs after the listeners are attached, so checking the basic-auth box from
            // fillDialog also passes through its listener.
            fillDialog(updateId);
        }
    }

    /**
     * Loads the stored server by id and copies every field into the form, including the saved
     * password and the two save-password flags.
     */
    private void fillDialog(long id) {
        TextView urlView = (TextView) findViewById(R.id.edit_server_url);
        TextView usernameView = (TextView) findViewById(R.id.edit_server_username);
        TextView passwordView = (TextView) findViewById(R.id.edit_server_password);
        CheckBox savePasswordCheck = (CheckBox) findViewById(R.id.check_server_save_password);

        TextView basicUsernameView = (TextView) findViewById(R.id.edit_server_basic_username);
        TextView basicPasswordView = (TextView) findViewById(R.id.edit_server_basic_password);
        CheckBox basicSavePasswordCheck = (CheckBox) findViewById(R.id.check_server_basic_save_password);

        ServerDb serverDb = new ServerDb(this);
        ServerInfo serverInfo = serverDb.getServerInfo(id);

        urlView.setText(serverInfo.url);
        usernameView.setText(serverInfo.username);
        passwordView.setText(serverInfo.password);
        savePasswordCheck.setChecked(serverInfo.has_password);
        basicUsernameView.setText(serverInfo.basic_username);
        basicPasswordView.setText(serverInfo.basic_password);
        basicSavePasswordCheck.setChecked(serverInfo.has_basic_password);

        // Either stored value being non-empty is enough to show the section. For example, an empty
        // username with password "x" still shows it. Otherwise the fields keep their layout
        // visibility.
        if (serverInfo.basic_password.length() > 0
                || serverInfo.basic_username.length() > 0)
        {
            showBasicAuthentication();
        }
    }

    /**
     * Hides both basic-auth inputs, their labels textView6 and textView7, and the save-password
     * box. It then unchecks the toggle so its state matches what is shown.
     */
    public void hideBasicAuthentication() {
        TextView basicPasswordView = (TextView) findViewById(R.id.edit_server_basic_password);
        basicPasswordView.setVisibility(View.GONE);
        TextView basicUsernameView = (TextView) findViewById(R.id.edit_server_basic_username);
        basicUsernameView.setVisibility(View.GONE);
        TextView textView6 = (TextView) findViewById(R.id.textView6);
        textView6.setVisibility(View.GONE);
        TextView textView7 = (TextView) findViewById(R.id.textView7);
        textView7.setVisibility(View.GONE);
        CheckBox passwordCheckBox = (CheckBox) findViewById(R.id.check_server_basic_save_password);
        passwordCheckBox.setVisibility(View.GONE);
        CheckBox basicCheckBox = (CheckBox) findViewById(R.id.check_basic_auth);
        basicCheckBox.setChecked(false);
    }

    /**
     * Reverse of hideBasicAuthentication. AddServerChecker also calls it when the server demands
     * basic authentication, so the user can fill the fields in.
     */
    public void showBasicAuthentication() {
        TextView basicPasswordView = (TextView) findViewById(R.id.edit_server_basic_password);
        basicPasswordView.setVisibility(View.VISIBLE);
        TextView basicUsernameView = (TextView) findViewById(R.id.edit_server_basic_username);
        basicUsernameView.setVisibility(View.VISIBLE);
        TextView textView6 = (TextView) findViewById(R.id.textView6);
        textView6.setVisibility(View.VISIBLE);
        TextView textView7 = (TextView) findViewById(R.id.textView7);
        textView7.setVisibility(View.VISIBLE);
        CheckBox passwordCheckBox = (CheckBox) findViewById(R.id.check_server_basic_save_password);
        passwordCheckBox.setVisibility(View.VISIBLE);
        CheckBox basicCheckBox = (CheckBox) findViewById(R.id.check_basic_auth);
        basicCheckBox.setChecked(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        // The settings item is consumed without any action. Every other item goes to the default
        // handling.
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

	/**
	 * Called from AddServerChecker on the UI thread after the server has been saved.
	 */
	public Boolean getStartServerListActivity() {
		return startServerListActivity;
	}
}
