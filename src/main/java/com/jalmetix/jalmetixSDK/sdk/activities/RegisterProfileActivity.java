/*
 * Collects a user's name, surname and email for registration, either typed in or filled from a
 * Facebook, LinkedIn or Google sign-in, then stores them in the shared profile and registers the
 * device. onCreate prepares the Facebook callback and the Google client, inflates the layout, then
 * applies fonts and wires the touch handlers. Each provider's result comes back through
 * onActivityResult or a provider listener, fills the three text fields and calls goNext. goNext
 * validates the fields when registration is mandatory, otherwise writes them to
 * Main.shared().currentProfile, saves it, registers the device and closes the screen. The Google
 * client connects in onStart and disconnects in onStop.
 */
package com.jalmetix.jalmetixSDK.sdk.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.jalmetix.jalmetix.R;
import com.jalmetix.jalmetixSDK.sdk.core.Base;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.core.WLSConfig;
import com.jalmetix.jalmetixSDK.sdk.logic.APILogic;
import com.jalmetix.jalmetixSDK.sdk.logic.FlowLogic;
import com.jalmetix.jalmetixSDK.sdk.models.ProfileModel;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.linkedin.platform.APIHelper;
import com.linkedin.platform.LISessionManager;
import com.linkedin.platform.errors.LIApiError;
import com.linkedin.platform.errors.LIAuthError;
import com.linkedin.platform.listeners.ApiListener;
import com.linkedin.platform.listeners.ApiResponse;
import com.linkedin.platform.listeners.AuthListener;
import com.linkedin.platform.utils.Scope;
import com.mustafaferhan.debuglog.DebugLog;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterProfileActivity extends BaseActivity {

    /**
     * Receives Facebook login results only because onActivityResult forwards Facebook request
     * codes to it; without that forwarding the FacebookCallback registered in onCreate would never
     * run.
     */
    private CallbackManager _callbackManager;
    /**
     * Request code used both when launching the Google sign-in intent and to recognise its result,
     * because onActivityResult checks it before the Facebook and LinkedIn branches.
     */
    private static final int RC_SIGN_IN = 9001;
    /**
     * Built in onCreate, connected in onStart and disconnected in onStop; the Google button needs
     * it to build the sign-in intent.
     */
    private GoogleApiClient mGoogleApiClient;

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("RegisterProfileActivity","onCreate");

        // The Facebook SDK is initialised before the CallbackManager and LoginManager are used
        // below.
        FacebookSdk.sdkInitialize(getApplicationContext());

        _callbackManager = CallbackManager.Factory.create();
        // Only success moves the flow on, by starting a Graph request for the profile; cancel and
        // error just log and leave the form as it was.
        LoginManager.getInstance().registerCallback(_callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                DebugLog.i("Facebook login: success");
                getFacebookData(loginResult);
            }

            @Override
            public void onCancel() {
                DebugLog.i("Facebook login: cancel");
            }

            @Override
            public void onError(FacebookException exception) {
                DebugLog.i("Facebook login: error - "+exception.toString());
            }
        });

        // init google sign in
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        // The sign-in options request the email scope so that the account returned later carries
        // an address for the email field; a failed connection is only logged.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                        DebugLog.e("Google Sign-In Error: "+connectionResult.describeContents());
                    }
                })
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(@Nullable Bundle bundle) {
                        DebugLog.e("Google Sign-In Connected");
                    }

                    @Override
                    public void onConnectionSuspended(int i) {

                    }
                })
                .build();

        // The layout must be set before setupUI and setupUILogic, since both look up views by id
        // and would get null otherwise.
        setContentView(R.layout.register);
        setupUI();
        setupUILogic();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result returned from Google Sign-In.
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            getGoogleData(result);
        }
        // Facebook login.
        else if (FacebookSdk.isFacebookRequestCode(requestCode)) {
            _callbackManager.onActivityResult(requestCode, resultCode, data);
        }
        // The result returned is from LinkedIn.
        else {
            LISessionManager.getInstance(getApplicationContext()).onActivityResult(this, requestCode, resultCode, data);
        }
    }

    // Google Sign-In
    @Override
    protected void onStart() {
        super.onStart();

        // Connecting here pairs with the disconnect in onStop, so the client is live only while
        // the activity is visible.
        mGoogleApiClient.connect();
    }

    // profile acquisition from google login.
    public void getGoogleData(GoogleSignInResult result) {
        // On success the account's given name, family name and email fill the form and goNext runs
        // at once; if registration is mandatory and, say, the family name is empty, goNext shakes
        // that field instead of finishing, so the user can complete it by hand. A failed result is
        // only logged.
        if (result.isSuccess()) {
            GoogleSignInAccount acct = result.getSignInAccount();

            EditText nameTF = (EditText)findViewById(R.id.nameTF);
            EditText surnameTF = (EditText)findViewById(R.id.surnameTF);
            EditText emailTF = (EditText)findViewById(R.id.emailTF);

            nameTF.setText(acct.getGivenName());
            surnameTF.setText(acct.getFamilyName());
            emailTF.setText(acct.getEmail());

            // Makes sure a shared profile object exists before goNext writes into it.
            if (Main.shared().currentProfile == null) {
                Main.shared().currentProfile = new ProfileModel();
            }
            goNext();
        } else {
            // signed out
            DebugLog.d("Google Sign-In Error: Not authenticated");
        }
    }

    // profile acquisition from linkedin login.
    public void getLinkedInData() {
        // Shown because the profile request below is asynchronous and the form stays unchanged
        // until it returns.
        Toast.makeText(this, Base.localizedString("register_linkedin_loading"), Toast.LENGTH_SHORT).show();

        // The v1 field selector must include first-name, last-name and email-address, because the
        // JSON keys firstName, lastName and emailAddress are read from the response below.
        String url = "https://api.linkedin.com/v1/people/~:(id,first-name,last-name,num-connections,picture-url,email-address)?format=json";

        APIHelper apiHelper = APIHelper.getInstance(this);
        final Activity activity = this;
        apiHelper.getRequest(this, url, new ApiListener() {
            @Override
            public void onApiSuccess(ApiResponse apiResponse) {
                // Success

                JSONObject profile = apiResponse.getResponseDataAsJson();
                DebugLog.i("LinkedIn basic profile success: "+profile);

                try {
                    EditText nameTF = ((EditText)activity.findViewById(R.id.nameTF));
                    EditText surnameTF = ((EditText)activity.findViewById(R.id.surnameTF));
                    EditText emailTF = ((EditText)activity.findViewById(R.id.emailTF));

                    // get throws JSONException when a key is absent; the catch then only logs, so
                    // goNext is not called, and fields set before the missing key stay filled. For
                    // example, with no emailAddress, name and surname are set and the email field
                    // keeps its old text.
                    nameTF.setText(profile.get("firstName").toString());
                    surnameTF.setText(profile.get("lastName").toString());
                    emailTF.setText(profile.get("emailAddress").toString());

                    if (Main.shared().currentProfile == null) {
                        Main.shared().currentProfile = new ProfileModel();
                    }
                    goNext();
                }
                catch (JSONException ex) {
                    DebugLog.e(ex.getMessage());
                }
            }

            @Override
            public void onApiError(LIApiError liApiError) {
                // Error making GET request!
                Toast.makeText(activity, "LinkedIn basic profile error: "+liApiError.getMessage(), Toast.LENGTH_LONG).show();
                DebugLog.i("LinkedIn basic profile error: "+liApiError.getMessage());
            }
        });
    }

    // profile acquisition from facebook login.
    public void getFacebookData(LoginResult loginResult) {
        final Activity activity = this;
        // The me request runs against the access token from the login result; its callback fills
        // the form just as the LinkedIn path does.
        GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject jsonObject, GraphResponse response) {
                DebugLog.i("facebook login data: "+jsonObject);
                try {
                    EditText nameTF = ((EditText)activity.findViewById(R.id.nameTF));
                    EditText surnameTF = ((EditText)activity.findViewById(R.id.surnameTF));
                    EditText emailTF = ((EditText)activity.findViewById(R.id.emailTF));

                    // getString throws when a field is missing, for example email when the user
                    // declined that permission; the exception is caught below and goNext is then
                    // not called.
                    nameTF.setText(jsonObject.getString("first_name"));
                    surnameTF.setText(jsonObject.getString("last_name"));
                    emailTF.setText(jsonObject.getString("email"));

                    if (Main.shared().currentProfile == null) {
                        Main.shared().currentProfile = new ProfileModel();
                    }

                    // 1 = male, 2 = otherwise
                    Main.shared().currentProfile.gender = (jsonObject.optString("gender").equalsIgnoreCase("male") ? 1 : 2);

                    goNext();
                } catch (JSONException e) {
                    DebugLog.i("facebook login data parse exception: "+e.toString());
                }
            }
        });

        Bundle parameters = new Bundle();
        // The me request returns only the fields listed here, so this list must cover every key
        // read in the callback above.
        parameters.putString("fields", "id,first_name,last_name,email,gender");
        request.setParameters(parameters);
        request.executeAsync();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports this screen to FlowLogic each time the activity comes to the foreground.
        FlowLogic.shared().setCurrentScreen(FlowLogic.CURRENT_SCREEN_SETTINGS);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // google api client disconnect.
        mGoogleApiClient.disconnect();
    }

    private void setupUILogic() {

        final EditText emailTF = (EditText)findViewById(R.id.emailTF);

        // if register mandatory don't show optional label.
        if (WLSConfig.BSKREGISTER_MANDATORY) {
            TextView optionalLabel = (TextView) findViewById(R.id.optionalLabel);
            optionalLabel.setVisibility(View.GONE);
        }

        Button fbBtn = (Button)findViewById(R.id.facebookBtn);
        final Activity activity = this;
        // Every button here uses the same pattern: ACTION_DOWN dims the button and fires its
        // action, while any other action, such as up, move or cancel, restores full opacity.
        // Returning false passes the event on to the view's normal handling. The action runs on
        // press, so a touch dragged off the button still triggers it.
        fbBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        view.setAlpha(0.5f);

                        // facebook login.
                        LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile", "email"));

                        break;
                    }
                    default:
                        view.setAlpha(1.0f);
                        break;
                }
                return false;
            }
        });

        Button liBtn = (Button)findViewById(R.id.linkedinBtn);
        liBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        view.setAlpha(0.5f);

                        // request permissions.
                        LISessionManager.getInstance(getApplicationContext()).init(activity, Scope.build(Scope.R_BASICPROFILE, Scope.R_EMAILADDRESS), new AuthListener() {
                            @Override
                            public void onAuthSuccess() {
                                DebugLog.i("LinkedIn login: success");
                                getLinkedInData();
                            }

                            @Override
                            public void onAuthError(LIAuthError liAuthError) {
                                Toast.makeText(activity, "LinkedIn login error: "+liAuthError.toString(), Toast.LENGTH_LONG).show();
                                DebugLog.i("LinkedIn login: error - "+liAuthError.toString());
                            }
                        }, true);

                        break;
                    }
                    default:
                        view.setAlpha(1.0f);
                        break;
                }

                return false;
            }
        });

        Button googleBtn = (Button)findViewById(R.id.googleBtn);
        googleBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        view.setAlpha(0.5f);

                        // start google sign in.
                        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
                        startActivityForResult(signInIntent, RC_SIGN_IN);

                        break;
                    }
                    default:
                        view.setAlpha(1.0f);
                        break;
                }
                return false;
            }
        });

        Button privacyBtn = (Button)findViewById(R.id.privacyBtn);
        privacyBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        view.setAlpha(0.5f);

                        // open privacy policy url.
                        Uri uri = Uri.parse(WLSConfig.BSKPRIVACY_POLICY_LINK);
                        // The configured policy link is opened with a plain ACTION_VIEW intent, so
                        // whichever app handles that URI shows it and no result comes back here.
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));

                        break;
                    }
                    default:
                        view.setAlpha(1.0f);
                        break;
                }
                return false;
            }
        });

        ImageButton nextBtn = (ImageButton)findViewById(R.id.nextBtn);
        nextBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        view.setAlpha(0.5f);

                        // proceed registration.
                        goNext();

                        break;
                    }
                    default:
                        view.setAlpha(1.0f);
                        break;
                }

                return false;
            }
        });

        Button next2Btn = (Button)findViewById(R.id.next2Btn);
        next2Btn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        view.setAlpha(0.5f);

                        // proceed registration.
                        goNext();

                        break;
                    }
                    default:
                        view.setAlpha(1.0f);
                        break;
                }

                return false;
            }
        });

        View view = findViewById(R.id.view);
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Hide keyboard when touching outside of textviews.
                InputMethodManager in = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                in.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                v.requestFocus();
                return false;
            }
        });

        emailTF.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Pressing Done on the email keyboard submits the form just as the next buttons
                // do; other editor actions are reported as unhandled.
                if(actionId== EditorInfo.IME_ACTION_DONE){
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    goNext();
                    handled = true;
                }
                return handled;
            }
        });

    }

    /**
     * Applies the shared regular font to the labels, buttons and text fields. The next button is
     * an ImageButton, so it has no text to style.
     */
    private void setupUI() {

        /*
         * General labels settings.
         */
        TextView headerTitle = (TextView)findViewById(R.id.headerTitle);
        headerTitle.setTypeface(Main.font_Regular);
        TextView nameTitle = (TextView)findViewById(R.id.nameTitle);
        nameTitle.setTypeface(Main.font_Regular);
        TextView surnameTitle = (TextView)findViewById(R.id.surnameTitle);
        surnameTitle.setTypeface(Main.font_Regular);
        TextView emailTitle = (TextView)findViewById(R.id.emailTitle);
        emailTitle.setTypeface(Main.font_Regular);

        /*
         * Buttons settings.
         */
        Button facebookBtn = (Button)findViewById(R.id.facebookBtn);
        facebookBtn.setTypeface(Main.font_Regular);

        Button linkedinBtn = (Button)findViewById(R.id.linkedinBtn);
        linkedinBtn.setTypeface(Main.font_Regular);

        Button googleBtn = (Button)findViewById(R.id.googleBtn);
        googleBtn.setTypeface(Main.font_Regular);

        Button privacyBtn = (Button)findViewById(R.id.privacyBtn);
        privacyBtn.setTypeface(Main.font_Regular);

        Button next2Btn = (Button)findViewById(R.id.next2Btn);
        next2Btn.setTypeface(Main.font_Regular);

        /*
         * Text fields settings.
         */
        EditText nameTF = (EditText)findViewById(R.id.nameTF);
        nameTF.setTypeface(Main.font_Regular);

        EditText surnameTF = (EditText)findViewById(R.id.surnameTF);
        surnameTF.setTypeface(Main.font_Regular);

        EditText emailTF = (EditText)findViewById(R.id.emailTF);
        emailTF.setTypeface(Main.font_Regular);

    }

    private void goNext() {
        EditText nameTF = (EditText)findViewById(R.id.nameTF);
        EditText surnameTF = (EditText)findViewById(R.id.surnameTF);
        EditText emailTF = (EditText)findViewById(R.id.emailTF);

        if (WLSConfig.BSKREGISTER_MANDATORY && nameTF.getText().toString().isEmpty()) {
            YoYo.with(Techniques.Shake)
                    .duration(400)
                    .playOn(nameTF);

            nameTF.requestFocus();
            nameTF.selectAll();
        }
        else if (WLSConfig.BSKREGISTER_MANDATORY && surnameTF.getText().toString().isEmpty()) {
            YoYo.with(Techniques.Shake)
                    .duration(400)
                    .playOn(surnameTF);

            surnameTF.requestFocus();
            surnameTF.selectAll();
        }
        else if (WLSConfig.BSKREGISTER_MANDATORY && (TextUtils.isEmpty(emailTF.getText().toString()) || !android.util.Patterns.EMAIL_ADDRESS.matcher(emailTF.getText().toString()).matches())) {
            YoYo.with(Techniques.Shake)
                    .duration(500)
                    .playOn(emailTF);

            emailTF.requestFocus();
            emailTF.selectAll();
        }
        else {
            // Name, surname and email overwrite the profile's values, while any gender set by the
            // Facebook path is kept.
            if (Main.shared().currentProfile == null) {
                Main.shared().currentProfile = new ProfileModel();
            }
            Main.shared().currentProfile.name = nameTF.getText().toString();
            Main.shared().currentProfile.surname = surnameTF.getText().toString();
            Main.shared().currentProfile.email = emailTF.getText().toString();

            // The profile is saved locally before the device is registered, and the activity then
            // finishes, returning to the previous screen.
            Main.saveLocalProfile();

            APILogic.shared().registerDevice();

            finish();
        }
    }
}
