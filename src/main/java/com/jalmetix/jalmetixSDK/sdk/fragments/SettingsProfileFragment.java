/*
 * Builds a settings screen with three panes (profile, categories, general) that edits the shared
 * profile in Main.shared().currentProfile and the category selection in
 * Main.shared().selectedCategories. Name, surname and email can be typed in or filled from
 * Facebook, LinkedIn or Google sign-in. Each sign-in result comes back through onActivityResult,
 * which hands it to the matching SDK. WLSConfig.CATEGORIES_USE_LIST chooses whether categories
 * appear as a swipe list of CategoryListItem rows or as a grid of toggle buttons named cat_N_btn.
 * Every category change is saved offline and checked against do-not-disturb mode. The back button
 * validates the fields, saves the profile, starts or stops ranging, registers the device and
 * toggles the sidebar.
 */
package com.jalmetix.jalmetixSDK.sdk.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.jalmetix.jalmetix.R;
import com.jalmetix.jalmetixSDK.sdk.App;
import com.jalmetix.jalmetixSDK.sdk.activities.MainActivity;
import com.jalmetix.jalmetixSDK.sdk.components.HighlightButton;
import com.jalmetix.jalmetixSDK.sdk.components.ToggleHighlightImageButton;
import com.jalmetix.jalmetixSDK.sdk.components.ToggleImageButton;
import com.jalmetix.jalmetixSDK.sdk.core.Base;
import com.jalmetix.jalmetixSDK.sdk.core.Main;
import com.jalmetix.jalmetixSDK.sdk.core.WLSConfig;
import com.jalmetix.jalmetixSDK.sdk.logic.APILogic;
import com.jalmetix.jalmetixSDK.sdk.logic.BeaconsLogic;
import com.jalmetix.jalmetixSDK.sdk.logic.FlowLogic;
import com.jalmetix.jalmetixSDK.sdk.logic.GeofencesLogic;
import com.jalmetix.jalmetixSDK.sdk.logic.WifiLogic;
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
import com.kyleduo.switchbutton.SwitchButton;
import com.linkedin.platform.APIHelper;
import com.linkedin.platform.LISessionManager;
import com.linkedin.platform.errors.LIApiError;
import com.linkedin.platform.errors.LIAuthError;
import com.linkedin.platform.listeners.ApiListener;
import com.linkedin.platform.listeners.ApiResponse;
import com.linkedin.platform.listeners.AuthListener;
import com.linkedin.platform.utils.Scope;
import com.mustafaferhan.debuglog.DebugLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps no state of its own beyond view references and SDK clients; profile and category data are
 * read from and written to Main.shared(), so other screens see each change as soon as it is made.
 */
public class SettingsProfileFragment extends BaseFragment {
    protected static final String TAG = "SettingsProfileFragment";
    /**
     * Request code for the Google sign-in intent. onActivityResult tests it before the Facebook
     * codes, so a Facebook request code equal to it would be handled as a Google result.
     */
    private static final int RC_SIGN_IN = 9001;
    /**
     * Built in onCreateView and connected in onStart, which the fragment lifecycle runs after
     * onCreateView, so the client exists before connect is called.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Root of the inflated layout. Nearly every helper finds its views through it, so none of them
     * may run before onCreateView has assigned it.
     */
    private View profile_view = null;
    /**
     * Created in onCreate. onActivityResult passes Facebook request codes to it, which is how the
     * login callback registered in onCreate gets called.
     */
    private CallbackManager _callbackManager;
    private SwipeMenuListView _listView;
    private ListAdapter _listAdapter;
    /**
     * One row per category index 1..BSKINIT_SELECTED_CATEGORIES_COUNT, with index k at position
     * k-1. After the first fill, the adapter holds this same list, so refreshCategories updates
     * rows in place and then notifies the adapter.
     */
    private ArrayList<CategoryListItem> _catsList;

    /**
     * Takes no arguments; everything the screen shows comes from Main.shared() when the view is
     * created.
     */
    public static SettingsProfileFragment newInstance() {
        return new SettingsProfileFragment();
    }

    /**
     * Order matters here. setupUI runs first, applying fonts, wiring panes and, in grid mode,
     * marking category buttons. The listeners come next. setCurrentProfile then fills the fields,
     * and because the birth-year watcher is already attached, filling the age field runs
     * validateBirthYear and saves again. The Google client and the category list are built last.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        profile_view = inflater.inflate(R.layout.settings_profile, container, false);

        // Looked up early so the Done handler below can refer to it.
        final EditText emailTF = (EditText)profile_view.findViewById(R.id.emailTF);

        setupUI(profile_view);

        ImageButton backBtn = (ImageButton)profile_view.findViewById(R.id.backBtn);
        if (backBtn != null) {
            // The back action runs on ACTION_DOWN, not on release. Every other action restores
            // full opacity. Returning false lets the button's own touch handling run as well.
            backBtn.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent e) {
                    switch (e.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            v.setAlpha(0.5f);
                            goBack();
                            break;
                        default:
                            v.setAlpha(1.0f);
                            break;
                    }
                    return false;
                }
            });
        }

        final ToggleImageButton womanBtn = (ToggleImageButton)profile_view.findViewById(R.id.genderWomanBtn);
        final ToggleImageButton manBtn = (ToggleImageButton)profile_view.findViewById(R.id.genderManBtn);

        // Sets the two drawable ids each gender toggle keeps, one for the normal state and one for
        // the selected state.
        womanBtn.imageResID = R.drawable.icon_woman;
        womanBtn.selectedImageResID = R.drawable.icon_woman_on;
        manBtn.imageResID = R.drawable.icon_man;
        manBtn.selectedImageResID = R.drawable.icon_man_on;

        // manBtn runs on every touch event of the gesture (down, move, up), so the profile may be
        // saved several times per tap with the same result.
        manBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                manBtn();
                return false;
            }
        });

        womanBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                womanBtn();
                return false;
            }
        });

        final EditText birthYear = (EditText)profile_view.findViewById(R.id.ageTF);

        final View view = profile_view.findViewById(R.id.view);
        // Touching the background hides the keyboard, ends editing and rewrites the age field with
        // the validated year. Text outside 1900..current year becomes empty.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager in = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                in.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                birthYear.clearFocus();
                birthYear.setText(validateBirthYear(birthYear.getText()));

                return false;
            }
        });

        emailTF.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;

                // Only the Done action is handled. Returning true then stops the default editor
                // action; any other action returns false and keeps the default.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager in = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                    in.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                    handled = true;
                }

                return handled;
            }
        });

        birthYear.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;

                // Same as the email field, plus validation: on Done the field is replaced with the
                // validated year, or with an empty string when the year is rejected.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager in = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                    in.hideSoftInputFromWindow(birthYear.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                    birthYear.clearFocus();
                    birthYear.setText(validateBirthYear(birthYear.getText()));

                    handled = true;
                }

                return handled;
            }
        });

        birthYear.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Validates on every edit and ignores the returned text, so birthDate is saved while
            // the user types. Typing "1985" passes through "1", "19" and "198", each below 1900:
            // each clears birthDate and shakes the field. Then "1985" stores the year. The text
            // itself is rewritten only on Done or on a background touch.
            @Override
            public void afterTextChanged(Editable s) {
                validateBirthYear(s);
            }
        });

        setCurrentProfile();

        // Sets the shared profileSet flag each time this view is created.
        Main.shared().profileSet = true;

        // This and the sign-in buttons below are looked up under the inner R.id.view, not
        // profile_view, so the layout must place them inside that view.
        Button privacyBtn = (Button)view.findViewById(R.id.privacyBtn);

        privacyBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                switch (e.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.setAlpha(0.5f);
                        // Opens the configured policy link in whatever activity handles
                        // ACTION_VIEW for that URI.
                        Uri uri = Uri.parse(WLSConfig.BSKPRIVACY_POLICY_LINK);
                        getActivity().startActivity(new Intent(Intent.ACTION_VIEW, uri));
                        break;
                    default:
                        v.setAlpha(1.0f);
                        break;
                }
                return false;
            }
        });

        Button fbBtn = (Button)view.findViewById(R.id.facebookBtn);
        fbBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                switch (e.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.setAlpha(0.5f);
                        // Asks for public_profile and email. The result returns through
                        // onActivityResult to _callbackManager, then to the callback registered in
                        // onCreate, which calls getFacebookData.
                        LoginManager.getInstance().logInWithReadPermissions(getActivity(), Arrays.asList("public_profile", "email"));
                        break;
                    default:
                        v.setAlpha(1.0f);
                        break;
                }
                return false;
            }
        });

        Button liBtn = (Button)view.findViewById(R.id.linkedinBtn);
        liBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                switch (e.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.setAlpha(0.5f);

                        // Starts a LinkedIn session with basic-profile and email scopes, using the
                        // main activity held by FlowLogic. The auth result arrives through the
                        // last branch of onActivityResult; on success the profile fields are
                        // fetched by getLinkedInData.
                        LISessionManager.getInstance(getActivity().getApplicationContext()).init((MainActivity)FlowLogic.shared().mainActivityDelegate, Scope.build(Scope.R_BASICPROFILE, Scope.R_EMAILADDRESS), new AuthListener() {
                            @Override
                            public void onAuthSuccess() {
                                DebugLog.i("LinkedIn login: success");
                                getLinkedInData();
                            }

                            @Override
                            public void onAuthError(LIAuthError error) {
                                DebugLog.i("LinkedIn login: error - " + error.toString());
                                Toast.makeText(App.getContext(), "LinkedIn login error: " + error.toString(), Toast.LENGTH_LONG).show();
                            }
                        }, true);

                        break;
                    default:
                        v.setAlpha(1.0f);
                        break;
                }
                return false;
            }
        });

        Button googleBtn = (Button)view.findViewById(R.id.googleBtn);
        googleBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                switch (e.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.setAlpha(0.5f);

                        // Started from the fragment rather than the activity, so the result is
                        // delivered to this fragment's onActivityResult with RC_SIGN_IN.
                        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
                        startActivityForResult(signInIntent, RC_SIGN_IN);
                        break;
                    default:
                        v.setAlpha(1.0f);
                        break;
                }
                return false;
            }
        });

        // Asks for the account email on top of the default sign-in data. The client is connected
        // and disconnected by hand in onStart and onStop.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build();
        mGoogleApiClient = new GoogleApiClient.Builder(getActivity()).addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                        DebugLog.e("Google Sign-In Error: " + connectionResult.describeContents());
                    }
                }).addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(@Nullable Bundle bundle) {
                        DebugLog.e("Google Sign-In Connected");
                    }

                    @Override
                    public void onConnectionSuspended(int i) {

                    }
                })
                .build();

        // List mode only. In grid mode the category buttons were already wired in setupUI.
        if (WLSConfig.CATEGORIES_USE_LIST) {
            _listView = (SwipeMenuListView)profile_view.findViewById(R.id.listView);
            _listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // l comes from getItemId, which returns the position, so it indexes _catsList
                    // directly. A tap on an unselected row adds the category and a tap on a
                    // selected row removes it. Both paths end in selectedCategoryChanged, which
                    // refreshes the rows.
                    CategoryListItem item = _catsList.get((int)l);
                    if (item != null) {
                        if (item.selected == false) {
                            addSelectedCategory(item.catIdx);
                        } else {
                            removeSelectedCategory(item.catIdx);
                        }
                    }
                }
            });

            // The list starts empty so that refreshCategories takes its fill branch. That branch
            // replaces _catsList with a filled list, and the adapter is created afterwards so it
            // holds the filled list, not the empty one.
            _catsList = new ArrayList<CategoryListItem>();

            refreshCategories();

            _listAdapter = new ListAdapter(getActivity(), _catsList);
            _listView.setAdapter(_listAdapter);
        }

        return profile_view;
    }

    /**
     * onCreate runs before onCreateView, so the callback manager exists before the Facebook button
     * can be pressed. The SDK is initialised before the manager is created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FacebookSdk.sdkInitialize(getActivity().getApplicationContext());

        _callbackManager = CallbackManager.Factory.create();

        // Registered on the LoginManager singleton. Success passes the login result to
        // getFacebookData; cancel and error are only logged.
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
                DebugLog.i("Facebook login: error - " + exception.toString());
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Each time the screen returns, it sets the shared sidebar and screen state. In do-not-disturb
     * mode it switches to the categories pane. In list mode it re-reads the selection so changes
     * made elsewhere appear in the rows.
     */
    @Override
    public void onResume() {
        super.onResume();

        Main.shared().isSidebarOpen = false;
        FlowLogic.shared().setCurrentScreen(FlowLogic.CURRENT_SCREEN_SETTINGS);

        if (Main.isDontDisturbMode()) {
            showView(profile_view, 2);
        }

        if (WLSConfig.CATEGORIES_USE_LIST) {
            refreshCategories();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with disconnect in onStop, so the client is connected only while the fragment is
        // started.
        mGoogleApiClient.connect();
    }

    @Override
    public void onStop() {
        super.onStop();
        mGoogleApiClient.disconnect();
    }

    /**
     * Detaches the retained root by clearing its parent. This removes every child of that parent,
     * not only this view, and profile_view stays non-null for later calls.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (profile_view != null) {
            ViewGroup parentViewGroup = (ViewGroup)profile_view.getParent();
            if (parentViewGroup != null) {
                parentViewGroup.removeAllViews();
            }
        }
    }

    /**
     * Routing order: the Google code first, then any Facebook request code, and everything else
     * goes to the LinkedIn session manager. FacebookSdk.getApplicationContext depends on the SDK
     * initialisation done in onCreate.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            getGoogleData(result);
            return;
        } else if (FacebookSdk.isFacebookRequestCode(requestCode)) {
            _callbackManager.onActivityResult(requestCode, resultCode, data);
            return;
        } else {
            LISessionManager.getInstance(FacebookSdk.getApplicationContext()).onActivityResult(this.getActivity(), requestCode, resultCode, data);
        }
    }

    /**
     * On success, copies given name, family name and email into the text fields only. The profile
     * object is created if missing, but these values reach it only when goBack saves the fields.
     * Failure is just logged.
     */
    public void getGoogleData(GoogleSignInResult result) {
        if (result.isSuccess()) {
            GoogleSignInAccount acct = result.getSignInAccount();

            EditText nameTF = (EditText)profile_view.findViewById(R.id.nameTF);
            nameTF.setText(acct.getGivenName());

            EditText surnameTF = (EditText) profile_view.findViewById(R.id.surnameTF);
            surnameTF.setText(acct.getFamilyName());

            EditText emailTF = (EditText) profile_view.findViewById(R.id.emailTF);
            emailTF.setText(acct.getEmail());

            if (Main.shared().currentProfile == null) {
                Main.shared().currentProfile = new ProfileModel();
            }
        } else {
            DebugLog.d("Google Sign-In Error: Not authenticated");
        }
    }

    /**
     * Fetches the LinkedIn profile as JSON and fills the three text fields. The fields are found
     * through the activity, not profile_view, so this works only while the fragment's view is
     * attached to that activity.
     */
    public void getLinkedInData() {
        Toast.makeText(getActivity(), Base.localizedString("register_linkedin_loading"), Toast.LENGTH_SHORT).show();

        String url = "https://api.linkedin.com/v1/people/~:(id,first-name,last-name,num-connections,picture-url,email-address)?format=json";

        final Activity context = getActivity();

        APIHelper apiHelper = APIHelper.getInstance(getActivity());
        apiHelper.getRequest(getActivity(), url, new ApiListener() {
            @Override
            public void onApiSuccess(ApiResponse apiResponse) {
                JSONObject json = apiResponse.getResponseDataAsJson();
                DebugLog.i("LinkedIn basic profile success: " + json);

                // json.get throws JSONException for a missing key, which skips the remaining
                // fields. For example, with no emailAddress in the response, name and surname are
                // set and email keeps its old text.
                try {
                    EditText nameTF = (EditText)context.findViewById(R.id.nameTF);
                    nameTF.setText(json.get("firstName").toString());

                    EditText surnameTF = (EditText)context.findViewById(R.id.surnameTF);
                    surnameTF.setText(json.get("lastName").toString());

                    EditText emailTF = (EditText)context.findViewById(R.id.emailTF);
                    emailTF.setText(json.get("emailAddress").toString());

                    if (Main.shared().currentProfile == null) {
                        Main.shared().currentProfile = new ProfileModel();
                    }

                } catch (JSONException e) {
                    DebugLog.e(e.getMessage());
                }
            }

            @Override
            public void onApiError(LIApiError liApiError) {
                Toast.makeText(context, "LinkedIn basic profile error: " + liApiError.getMessage(), Toast.LENGTH_LONG).show();
                DebugLog.i("LinkedIn basic profile error: " + liApiError.getMessage());
            }
        });
    }

    /**
     * Asks the Graph API for the fields listed below and fills the text fields when the async
     * callback runs. As with the other providers, the values reach the profile only when goBack
     * saves them; gender is the exception and is written straight to the profile.
     */
    public void getFacebookData(LoginResult loginResult) {
        GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),
            new GraphRequest.GraphJSONObjectCallback() {
                @Override
                public void onCompleted(JSONObject object, GraphResponse response) {
                    DebugLog.i("facebook login data: " + object);

                    // getString throws for a missing key. If email is absent, name and surname are
                    // set, the exception is logged, and gender is not stored.
                    try {
                        EditText nameTF = (EditText)profile_view.findViewById(R.id.nameTF);
                        nameTF.setText(object.getString("first_name"));

                        EditText surnameTF = (EditText)profile_view.findViewById(R.id.surnameTF);
                        surnameTF.setText(object.getString("last_name"));

                        EditText emailTF = (EditText)profile_view.findViewById(R.id.emailTF);
                        emailTF.setText(object.getString("email"));

                        if (Main.shared().currentProfile == null) {
                            Main.shared().currentProfile = new ProfileModel();
                        }

                        // 1 = male, 2 = female
                        Main.shared().currentProfile.gender = (object.optString("gender").equalsIgnoreCase("male") ? 1 : 2);
                    } catch (JSONException e) {
                        DebugLog.i("facebook login data parse exception: " + e.toString());
                    }
                }
            }
        );

        Bundle parameters = new Bundle();
        // Without an explicit field list the me request would not return these names, and the
        // getString calls above would throw.
        parameters.putString("fields", "id,first_name,last_name,email,gender");

        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Hides the keyboard, then checks the fields when registration is mandatory: name, then
     * surname, then email (non-empty and matching Patterns.EMAIL_ADDRESS). The first failing field
     * shakes, takes focus and is selected, and nothing is saved. Otherwise the profile is saved
     * and the sidebar is toggled. When registration is not mandatory, empty fields are saved as
     * empty strings.
     */
    private void goBack() {
        InputMethodManager in = (InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        in.hideSoftInputFromWindow(profile_view.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        final EditText name = (EditText)profile_view.findViewById(R.id.nameTF);
        final EditText surname = (EditText)profile_view.findViewById(R.id.surnameTF);
        final EditText email = (EditText)profile_view.findViewById(R.id.emailTF);

        if (WLSConfig.BSKREGISTER_MANDATORY && name.getText().toString().isEmpty()) {
            YoYo.with(Techniques.Shake)
                    .duration(400)
                    .playOn(name);

            name.requestFocus();
            name.selectAll();
        } else if (WLSConfig.BSKREGISTER_MANDATORY && surname.getText().toString().isEmpty()) {
            YoYo.with(Techniques.Shake)
                    .duration(400)
                    .playOn(surname);

            surname.requestFocus();
            surname.selectAll();
        } else if (WLSConfig.BSKREGISTER_MANDATORY && (TextUtils.isEmpty(email.getText().toString()) || !Patterns.EMAIL_ADDRESS.matcher(email.getText().toString()).matches())) {
            YoYo.with(Techniques.Shake)
                    .duration(500)
                    .playOn(email);

            email.requestFocus();
            email.selectAll();
        } else {
            if (Main.shared().currentProfile == null) {
                Main.shared().currentProfile = new ProfileModel();
            }

            Main.shared().currentProfile.name = name.getText().toString();
            Main.shared().currentProfile.surname = surname.getText().toString();
            Main.shared().currentProfile.email = email.getText().toString();

            // List mode updates Main.selectedCategories on every tap, so only grid mode has to
            // read the current selection back from the buttons before saving.
            if (!WLSConfig.CATEGORIES_USE_LIST) {
                getColSelectedCategories();
            }

            Main.saveOfflineSelectedCategories();

            // Ranging follows the current do-not-disturb state: all three scanners stop while it
            // is on and start otherwise.
            if (Main.isDontDisturbMode()) {
                BeaconsLogic.shared().stopRangingBeacons();
                GeofencesLogic.shared().stopRangingGeofences();
                WifiLogic.shared().stopRangingWifis();
            } else {
                BeaconsLogic.shared().startRangingBeacons();
                GeofencesLogic.shared().startRangingGeofences();
                WifiLogic.shared().startRangingWifis();
            }

            // The profile is written locally before the device registration call is made.
            Main.saveLocalProfile();
            APILogic.shared().registerDevice();

            ((MainActivity)getActivity()).sidebarToggle();
        }
    }

    /**
     * Returns the text the age field should show: the year when it is within 1900..current year,
     * otherwise "". Examples: "2010" stores birthDate and returns "2010" with no shake. "1850"
     * clears birthDate, saves, shakes and returns "". Empty text changes nothing in the profile
     * but still shakes. Null returns "" without shaking.
     */
    public String validateBirthYear(Editable s) {
        if (s == null) {
            return "";
        }

        String year_s = s.toString();

        if (!year_s.isEmpty()) {
            int year = Integer.valueOf(year_s);

            if (year < 1900) {
                year = 0;
            } else if (year > Calendar.getInstance().get(Calendar.YEAR)) {
                year = 0;
            }

            if (year > 0) {
                // Parsing with the "yyyy" pattern gives midnight on 1 January of that year in the
                // default time zone, so birthDate carries only the year. Base.getYear reads it
                // back in setCurrentProfile.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy", Locale.US);

                try {
                    if (Main.shared().currentProfile == null) {
                        Main.shared().currentProfile = new ProfileModel();
                    }

                    // If parsing throws, the profile is left unchanged, but the year is still
                    // returned and shown.
                    Main.shared().currentProfile.birthDate = formatter.parse(String.valueOf(year));
                    Main.saveLocalProfile();
                } catch (ParseException e) {
                }

                return String.valueOf(year);
            } else {
                if (Main.shared().currentProfile == null) {
                    Main.shared().currentProfile = new ProfileModel();
                }

                Main.shared().currentProfile.birthDate = null;
                Main.saveLocalProfile();
            }
        }

        // Reached for empty text and for rejected years; a valid year has already returned above.
        YoYo.with(Techniques.Shake)
                .duration(400)
                .playOn(profile_view.findViewById(R.id.ageTF));

        return "";
    }

    /**
     * Fills the screen from the shared profile. Gender 2 selects the woman toggle and 1 the man
     * toggle; any other value leaves both unselected. Both toggle methods also save the profile.
     * With no profile, the fields keep their layout defaults.
     */
    public void setCurrentProfile() {
        if (Main.shared().currentProfile != null) {
            if (Main.shared().currentProfile.gender == 2) {
                womanBtn();
            } else if (Main.shared().currentProfile.gender == 1) {
                manBtn();
            }

            if (Main.shared().currentProfile.birthDate != null) {
                ((EditText)profile_view.findViewById(R.id.ageTF)).setText(String.valueOf(Base.getYear(Main.shared().currentProfile.birthDate)));
            }

            ((EditText)profile_view.findViewById(R.id.nameTF)).setText(Main.shared().currentProfile.name);
            ((EditText)profile_view.findViewById(R.id.surnameTF)).setText(Main.shared().currentProfile.surname);
            ((EditText)profile_view.findViewById(R.id.emailTF)).setText(Main.shared().currentProfile.email);
        }
    }

    /**
     * Makes the woman toggle the only one selected, creating the profile if needed, and saves
     * gender 2 at once rather than waiting for goBack.
     */
    public void womanBtn() {
        profile_view.findViewById(R.id.genderManBtn).setSelected(false);
        profile_view.findViewById(R.id.genderWomanBtn).setSelected(true);

        if (Main.shared().currentProfile == null) {
            Main.shared().currentProfile = new ProfileModel();
        }

        Main.shared().currentProfile.gender = 2;
        Main.saveLocalProfile();
    }

    /**
     * Mirror of womanBtn: selects the man toggle alone and saves gender 1 at once.
     */
    public void manBtn() {
        profile_view.findViewById(R.id.genderManBtn).setSelected(true);
        profile_view.findViewById(R.id.genderWomanBtn).setSelected(false);

        if (Main.shared().currentProfile == null) {
            Main.shared().currentProfile = new ProfileModel();
        }

        Main.shared().currentProfile.gender = 1;
        Main.saveLocalProfile();
    }

    /**
     * Clears only name, surname and email; gender, birth date and categories are kept. With no
     * profile, nothing happens, including no navigation.
     */
    private void signOut() {
        if (Main.shared().currentProfile != null) {
            Main.shared().currentProfile.name = null;
            Main.shared().currentProfile.surname = null;
            Main.shared().currentProfile.email = null;
            Main.saveLocalProfile();

            ((MainActivity)getActivity()).gotoRegisterView();
        }
    }

    /**
     * Applies fonts and wires pane switching. The register module, when configured and present,
     * enables the sign-out button, the user-name label and the general pane button; otherwise they
     * are hidden. The starting pane is categories when a birth date is already known, otherwise
     * profile. The do-not-disturb controls are synced last.
     */
    private void setupUI(View view) {
        TextView headerTitle = (TextView)view.findViewById(R.id.headerTitle);
        headerTitle.setTypeface(Main.font_Semibold);

        TextView textLabel = (TextView)view.findViewById(R.id.textLabel);
        textLabel.setTypeface(Main.font_Light);

        TextView genderTitle = (TextView)view.findViewById(R.id.genderTitle);
        genderTitle.setTypeface(Main.font_Semibold);

        TextView ageTitle = (TextView)view.findViewById(R.id.ageTitle);
        ageTitle.setTypeface(Main.font_Semibold);

        TextView genderOptionalTitle = (TextView)view.findViewById(R.id.genderOptionalTitle);
        genderOptionalTitle.setTypeface(Main.font_Light);

        TextView ageOptionalTitle = (TextView)view.findViewById(R.id.ageOptionalTitle);
        ageOptionalTitle.setTypeface(Main.font_Light);

        TextView userNameLabel = (TextView)view.findViewById(R.id.userNameLabel);
        Button signOutBtn = (Button)view.findViewById(R.id.signOutBtn);

        if (WLSConfig.BSKHAS_REGISTER_MODULE && Main.hasModule("register")) {
            signOutBtn.setTypeface(Main.font_Regular);

            signOutBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    signOut();
                }
            });

            userNameLabel.setTypeface(Main.font_Regular);

            if (Main.shared().currentProfile != null) {
                userNameLabel.setText(Main.shared().currentProfile.name + " " + Main.shared().currentProfile.surname);
            } else {
                userNameLabel.setText("");
            }
        } else {
            // The label and sign-out button stay in the layout as INVISIBLE, but the general pane
            // button is removed with GONE, so showView(…, 3) cannot be reached from the UI.
            userNameLabel.setVisibility(View.INVISIBLE);
            signOutBtn.setVisibility(View.INVISIBLE);

            Button generalBtn = (Button)view.findViewById(R.id.general_btn);
            generalBtn.setVisibility(View.GONE);
        }

        Button profileBtn = (Button)view.findViewById(R.id.profile_btn);
        profileBtn.setTypeface(Main.font_Regular);

        profileBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showView(view, 1);
            }
        });

        Button categoriesBtn = (Button)view.findViewById(R.id.categories_btn);
        categoriesBtn.setTypeface(Main.font_Regular);

        categoriesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showView(view, 2);
            }
        });

        if (WLSConfig.BSKHAS_REGISTER_MODULE && Main.hasModule("register")) {
            Button generalBtn = (Button) view.findViewById(R.id.general_btn);
            generalBtn.setTypeface(Main.font_Regular);

            generalBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showView(view, 3);
                }
            });
        }

        // Grid mode: for each index i in 1..count it finds the button by the id name cat_i_btn and
        // sets its drawables by name. Each tap rebuilds the whole selection from every button.
        // refreshCategories then marks the buttons from the saved selection.
        if (!WLSConfig.CATEGORIES_USE_LIST) {
            final Resources res = getResources();
            final String packageName = getActivity().getPackageName();

            for (int i = 1; i <= WLSConfig.BSKINIT_SELECTED_CATEGORIES_COUNT; i++) {
                ToggleHighlightImageButton cat_btn = (ToggleHighlightImageButton) view.findViewById(res.getIdentifier("cat_" + i + "_btn", "id", packageName));
                cat_btn.selectedImageResID = Base.getDrawableId("categories_" + i + "_on");
                cat_btn.imageResID = Base.getDrawableId("categories_" + i);

                cat_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        selectedCategoryChanged();
                    }
                });
            }

            refreshCategories();
        }

        HighlightButton selectAllBtn = (HighlightButton)view.findViewById(R.id.selectAllBtn);
        selectAllBtn.setTypeface(Main.font_Regular);

        // In list mode, selectAllCategories has already written Main; in grid mode,
        // selectedCategoryChanged reads the newly set buttons into Main. Either way the selection
        // is then saved.
        selectAllBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectAllCategories();
                selectedCategoryChanged();
            }
        });

        HighlightButton selectNoneBtn = (HighlightButton)view.findViewById(R.id.selectNoneBtn);
        selectNoneBtn.setTypeface(Main.font_Regular);

        // Runs the same toggle as the switch, so pressing it leaves do-not-disturb mode when it is
        // on and enters it when it is off.
        selectNoneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dontDisturbToggle();
            }
        });

        SwitchButton switchBtn = (SwitchButton)view.findViewById(R.id.dontDisturbSwitch);
        switchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dontDisturbToggle();
            }
        });

        // A stored birth date sends the user straight to categories; otherwise they start on the
        // profile pane.
        if (Main.shared().currentProfile != null && Main.shared().currentProfile.birthDate != null) {
            showView(view, 2);
        } else {
            showView(view, 1);
        }

        ((TextView)view.findViewById(R.id.nameTitle)).setTypeface(Main.font_Regular);
        ((TextView)view.findViewById(R.id.surnameTitle)).setTypeface(Main.font_Regular);
        ((TextView)view.findViewById(R.id.emailTitle)).setTypeface(Main.font_Regular);

        ((Button)view.findViewById(R.id.facebookBtn)).setTypeface(Main.font_Regular);
        ((Button)view.findViewById(R.id.linkedinBtn)).setTypeface(Main.font_Regular);
        ((Button)view.findViewById(R.id.googleBtn)).setTypeface(Main.font_Regular);
        ((Button)view.findViewById(R.id.privacyBtn)).setTypeface(Main.font_Regular);

        ((EditText)view.findViewById(R.id.nameTF)).setTypeface(Main.font_Regular);
        ((EditText)view.findViewById(R.id.surnameTF)).setTypeface(Main.font_Regular);
        ((EditText)view.findViewById(R.id.emailTF)).setTypeface(Main.font_Regular);

        // Syncs the switch and button colour with the mode that results from the selection marked
        // above.
        handleDoNotDisturb();
    }

    /**
     * Copies Main's selection into the UI. In list mode the first call builds the rows and later
     * calls update them in place. For example, with count 3 and selection [1,3], the rows read
     * true, false, true. In grid mode every button is cleared and then those in the selection are
     * set, so each stored index must have a matching cat_N_btn.
     */
    private void refreshCategories() {
        if (WLSConfig.CATEGORIES_USE_LIST) {

            if (_catsList == null || _catsList.isEmpty()) {
                _catsList = new ArrayList<CategoryListItem>();

                for (int i = 1; i <= WLSConfig.BSKINIT_SELECTED_CATEGORIES_COUNT; i++) {
                    CategoryListItem item = new CategoryListItem();
                    item.selected = Main.shared().selectedCategories.contains(i);
                    item.catIdx = i;
                    _catsList.add(item);
                }
            } else {
                for (int i = 1; i <= WLSConfig.BSKINIT_SELECTED_CATEGORIES_COUNT; i++) {
                    CategoryListItem item = _catsList.get(i - 1);
                    item.selected = Main.shared().selectedCategories.contains(i);
                    _catsList.set(i - 1, item);
                }
            }

            if (_listAdapter != null) {
                _listAdapter.notifyDataSetChanged();
            }
        } else {
            selectNoneCategories();

            Resources res = getResources();
            String packageName = getActivity().getPackageName();
            for (int catIdx : Main.shared().selectedCategories) {
                ToggleHighlightImageButton cat_btn = (ToggleHighlightImageButton)profile_view.findViewById(res.getIdentifier("cat_" + catIdx + "_btn", "id", packageName));
                cat_btn.setSelected(true);
            }
        }
    }

    /**
     * In list mode this replaces Main's selection with 1..count. In grid mode it only sets the
     * buttons; Main is updated when the caller's selectedCategoryChanged reads them back.
     */
    private void selectAllCategories() {
        if (WLSConfig.CATEGORIES_USE_LIST) {
            Main.shared().selectedCategories = new ArrayList<Integer>();

            for (int i = 1; i <= WLSConfig.BSKINIT_SELECTED_CATEGORIES_COUNT; i++) {
                Main.shared().selectedCategories.add(i);
            }

            refreshCategories();
        } else {
            final Resources res = getResources();
            final String packageName = getActivity().getPackageName();
            for (int i = 1; i <= WLSConfig.BSKINIT_SELECTED_CATEGORIES_COUNT; i++) {
                ToggleHighlightImageButton cat_btn = (ToggleHighlightImageButton)profile_view.findViewById(res.getIdentifier("cat_" + i + "_btn", "id", packageName));
                cat_btn.setSelected(true);
            }
        }
    }

    /**
     * Same split as selectAllCategories. The grid branch is also what refreshCategories uses to
     * clear every button before marking the selected ones.
     */
    private void selectNoneCategories() {
        if (WLSConfig.CATEGORIES_USE_LIST) {
            Main.shared().selectedCategories = new ArrayList<Integer>();
            refreshCategories();
        } else {
            final Resources res = getResources();
            final String packageName = getActivity().getPackageName();
            for (int i = 1; i <= WLSConfig.BSKINIT_SELECTED_CATEGORIES_COUNT; i++) {
                ToggleHighlightImageButton cat_btn = (ToggleHighlightImageButton)profile_view.findViewById(res.getIdentifier("cat_" + i + "_btn", "id", packageName));
                cat_btn.setSelected(false);
            }
        }
    }

    /**
     * List taps call this only for unselected rows, so idx is normally absent: the loop copies the
     * whole list and idx is appended. For example, [2,5] with 3 gives [2,5,3]. The result replaces
     * Main's list, and selectedCategoryChanged then saves it.
     */
    private void addSelectedCategory(int idx) {
        Boolean found = false;

        if (Main.shared().selectedCategories == null) {
            Main.shared().selectedCategories = new ArrayList<Integer>();
        }

        ArrayList<Integer> selCats = new ArrayList<Integer>();

        int i = 0;
        int cn;

        for (Integer category : Main.shared().selectedCategories) {
            cn = category;

            if (cn == idx) {
                found = true;
                break;
            }

            selCats.add(i, cn);
            i++;
        }

        if (!found) {
            selCats.add(idx);
        }

        Main.shared().selectedCategories = selCats;

        selectedCategoryChanged();
    }

    /**
     * Finds the position of the first entry equal to idx. Because i is an int, remove(i) removes
     * by position, not by value. For example, [4,1,7] with idx 1 gives i=1 and leaves [4,7]. An
     * absent idx leaves the list unchanged, but the change is still saved and synced.
     */
    private void removeSelectedCategory(int idx) {
        if (Main.shared().selectedCategories == null) {
            Main.shared().selectedCategories = new ArrayList<Integer>();
        }

        Boolean found = false;

        int i = 0;
        int cn;

        for (Integer category : Main.shared().selectedCategories) {
            cn = category;

            if (cn == idx) {
                found = true;
                break;
            }

            i++;
        }

        if (found) {
            Main.shared().selectedCategories.remove(i);
        }

        selectedCategoryChanged();
    }

    /**
     * Rebuilds the selection from the grid buttons in ascending index order and replaces Main's
     * list. List mode never calls it.
     */
    private void getColSelectedCategories() {
        Resources res = getResources();
        String packageName = getActivity().getPackageName();
        ArrayList<Integer> selCats = new ArrayList<Integer>();

        for (int i = 1; i <= WLSConfig.BSKINIT_SELECTED_CATEGORIES_COUNT; i++) {
            ToggleHighlightImageButton cat_btn = (ToggleHighlightImageButton)profile_view.findViewById(res.getIdentifier("cat_" + i + "_btn", "id", packageName));

            if (cat_btn.isSelected()) {
                selCats.add(i);
            }
        }

        Main.shared().selectedCategories = selCats;
    }

    /**
     * Flips the mode by changing the selection: in do-not-disturb mode it selects every category,
     * otherwise it clears all. selectedCategoryChanged then saves the result and resyncs the
     * switch.
     */
    private void dontDisturbToggle() {
        if (Main.isDontDisturbMode()) {
            selectAllCategories();
        } else {
            selectNoneCategories();
        }

        selectedCategoryChanged();
    }

    /**
     * Common end of every category edit. In list mode Main is the source, so only the rows are
     * refreshed; in grid mode the buttons are the source and are read into Main. The selection is
     * saved offline and the do-not-disturb state is re-evaluated.
     */
    private void selectedCategoryChanged() {
        if (WLSConfig.CATEGORIES_USE_LIST) {
            refreshCategories();
        } else {
            getColSelectedCategories();
        }

        Main.saveOfflineSelectedCategories();

        handleDoNotDisturb();
    }

    /**
     * Shows the switch checked and the button text in the base colour while do-not-disturb mode is
     * on, and unchecked with grey text otherwise, then hands the mode to Main.
     */
    private void handleDoNotDisturb() {
        if (Main.isDontDisturbMode()) {
            ((SwitchButton)profile_view.findViewById(R.id.dontDisturbSwitch)).setChecked(true);
            ((Button)profile_view.findViewById(R.id.selectNoneBtn)).setTextColor(Color.parseColor(WLSConfig.BSKBASE_COLOR));
        } else {
            ((SwitchButton)profile_view.findViewById(R.id.dontDisturbSwitch)).setChecked(false);
            ((Button)profile_view.findViewById(R.id.selectNoneBtn)).setTextColor(Color.parseColor("#AAAAAA"));
        }

        Main.handleDoNotDisturbMode();
    }

    /**
     * 1 shows the profile pane and 2 the categories pane. Any other value shows the general pane
     * only when the register module is on; otherwise nothing changes. generalView is looked up
     * only under that same condition. The matching radio button is checked through profile_view,
     * which is the root that callers pass as parent.
     */
    private void showView(View parent, int view_idx) {
        RelativeLayout profileView = (RelativeLayout)parent.findViewById(R.id.profileView);
        RelativeLayout categoriesView = (RelativeLayout)parent.findViewById(R.id.categoriesView);

        if (view_idx == 1) {
            profileView.setVisibility(View.VISIBLE);
            categoriesView.setVisibility(View.GONE);

            if (WLSConfig.BSKHAS_REGISTER_MODULE && Main.hasModule("register")) {
                ScrollView generalView = (ScrollView)parent.findViewById(R.id.generalView);
                generalView.setVisibility(View.GONE);
            }

            ((RadioButton) profile_view.findViewById(R.id.profile_btn)).setChecked(true);
        } else if (view_idx == 2) {
            categoriesView.setVisibility(View.VISIBLE);
            profileView.setVisibility(View.GONE);

            if (WLSConfig.BSKHAS_REGISTER_MODULE && Main.hasModule("register")) {
                ScrollView generalView = (ScrollView)parent.findViewById(R.id.generalView);
                generalView.setVisibility(View.GONE);
            }

            ((RadioButton) profile_view.findViewById(R.id.categories_btn)).setChecked(true);
        } else if (WLSConfig.BSKHAS_REGISTER_MODULE && Main.hasModule("register")) {
            ScrollView generalView = (ScrollView)parent.findViewById(R.id.generalView);
            generalView.setVisibility(View.VISIBLE);
            categoriesView.setVisibility(View.GONE);
            profileView.setVisibility(View.GONE);

            ((RadioButton) profile_view.findViewById(R.id.general_btn)).setChecked(true);
        }
    }
    
    /**
     * selected mirrors whether catIdx is in Main's selection. catIdx counts from 1, and 0 means
     * unset.
     */
    private class CategoryListItem {
        public Boolean selected = false;
        public int catIdx = 0;
    }

    /**
     * Holds the list reference it was given rather than a copy, so in-place updates made by
     * refreshCategories appear after notifyDataSetChanged.
     */
    private class ListAdapter extends BaseAdapter {

        private ArrayList<CategoryListItem> _contentItems;
        private Context _context = null;

        public ListAdapter(Context context, ArrayList<CategoryListItem> contentItems) {
            _contentItems = contentItems;
            _context = context;
        }

        @Override
        public int getCount() {
            return _contentItems.size();
        }

        @Override
        public CategoryListItem  getItem(int idx) {
            return _contentItems.get(idx);
        }

        /**
         * Returns the position itself; onItemClick relies on this to index _catsList.
         */
        @Override
        public long getItemId(int idx) {
            return idx;
        }

        /**
         * Reuses convertView when given one. Title and image are looked up by resource name from
         * catIdx, so index N needs a string categories_N and a drawable list_categories_N. The
         * checkmark is set on every call so a recycled row never keeps another row's state, and
         * INVISIBLE keeps its space in the row.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(_context);
                convertView = inflater.inflate(R.layout.categories_row, null);
            }

            CategoryListItem item = getItem(position);

            ImageView catIV = (ImageView) convertView.findViewById(R.id.catIV);

            TextView titleTV = (TextView) convertView.findViewById(R.id.titleTV);
            titleTV.setTypeface(Main.font_Regular);
            titleTV.setTextSize(14f);

            Resources res = getResources();
            final String packageName = getActivity().getPackageName();

            // Rows with catIdx 0 get no title or image update, so a recycled view would keep the
            // previous row's text and image.
            if (item.catIdx != 0) {
                int resId = res.getIdentifier("categories_" + item.catIdx,  "string", packageName);

                titleTV.setText(getString(resId));

                if (catIV != null) {
                    int catImg = res.getIdentifier("list_categories_" + item.catIdx, "drawable", packageName);
                    catIV.setImageResource(catImg);
                }
            }

            ImageView icon = (ImageView) convertView.findViewById(R.id.checkmark);

            if (item.selected) {
                icon.setVisibility(View.VISIBLE);
            } else {
                icon.setVisibility(View.INVISIBLE);
            }
            return convertView;
        }
    }
}
