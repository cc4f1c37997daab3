/*
 * Runs a password sign-in screen whose button click is handled by a LoginActivityHandler, which
 * reaches this activity's ApiService and stores its RxJava subscription through the two static
 * accessors. onDestroy disposes the stored subscription. At startup it reads the detection
 * sensitivity and, if a password was saved, fills it in and triggers sign-in at once. It also
 * hides the keyboard on outside taps, pads the layout for the system bars and needs two back
 * presses to exit.
 */
package ir.dorbenor.tikcheck;

import io.reactivex.rxjava3.disposables.Disposable;

import androidx.core.graphics.Insets;

import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import ir.dorbenor.tikcheck.utils.ApiHelper;

import java.util.WeakHashMap;

public class LoginActivity extends androidx.appcompat.app.AppCompatActivity {

    private ApiService apiService;
    private Disposable disposable;
    /**
     * Time in milliseconds of the last back press; being static, it is shared by every instance in
     * the process.
     */
    private static long exit;
    //variable
    Button signInButton;
    ProgressBar signInProgressBar;
    EditText passwordInput;
    CheckBox rememberMeCheckBox;
    TextView currentStatusTextView;
    SharedPreferences sharedPref;

    // Used by the sign-in click listener, which lives in its own file
    public static ApiService getApiService(LoginActivity activity) {
        return activity.apiService;
    }

    public static void setDisposable(LoginActivity activity, Disposable disposable) {
        activity.disposable = disposable;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Checks only the initial press, so a drag that leaves the field does not clear focus
        // mid-gesture.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            final View view = getCurrentFocus();
            if (view instanceof EditText) {
                final Rect outRect = new Rect();
                view.getGlobalVisibleRect(outRect);
                // Raw coordinates are screen-based, matching the global rect; a tap inside the
                // focused field keeps the keyboard open.
                if (!outRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                    view.clearFocus();
                    final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        }
        // The event is always passed on, so the tapped view still gets its normal touch handling.
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_login);
        View mainView = findViewById(R.id.main);
        ViewCompat.setOnApplyWindowInsetsListener(mainView, (v, insets) -> applyPadding(v, insets));
        //find views
        apiService = ApiHelper.getApiService();
        signInButton = findViewById(R.id.login_signInButton);
        signInProgressBar = findViewById(R.id.login_signInProgressBar);
        passwordInput = findViewById(R.id.login_passwordInput);
        rememberMeCheckBox = findViewById(R.id.login_rememberMeCheckbox);
        currentStatusTextView = findViewById(R.id.loginCurrentStatusTextView);
        signInButton.setOnClickListener(new LoginActivityHandler(this));
        sharedPref = getSharedPreferences("ir.dorbenor.tikcheck_preferences", MODE_PRIVATE);
        // The preference is stored as a float; the cast drops any fraction, e.g. 54.9 becomes 54.
        Utility.detectionSens = (int)sharedPref.getFloat("detection_sensitivity", 54);
        if(sharedPref.contains("secret_pass")) {
            passwordInput.setText(sharedPref.getString("secret_pass", ""));
            // Signs in automatically with the saved password without waiting for the user.
            signInButton.performClick();
        }
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Exits only if the previous press was under 2000 ms ago: presses at 0 and 1500 ms
                // finish, but 0 and 2500 ms show the toast again.
                if (exit + 2000 > System.currentTimeMillis()) {
                    finish();
                } else {
                    Toast.makeText(getBaseContext(),
                            "\u0628\u0631\u0627\u06cc \u062e\u0631\u0648\u062c\u060c \u062f\u0648\u0628\u0627\u0631\u0647 \u06a9\u0644\u06cc\u06a9 \u06a9\u0646\u06cc\u062f.",
                            Toast.LENGTH_SHORT).show();
                }
                // Updated on every press, so each press that shows the toast starts a new
                // two-second window.
                exit = System.currentTimeMillis();
            }
        });
    }

    // keeps the layout clear of the window insets (type mask 7)
    private static WindowInsetsCompat applyPadding(View view, WindowInsetsCompat insets) {
        Insets barsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        view.setPadding(barsInsets.left, barsInsets.top, barsInsets.right, barsInsets.bottom);
        // Returns the insets unconsumed, so child views can still react to them.
        return insets;
    }

    // Used by ApiCallbacks (mode 7)
    static WindowInsetsCompat applySystemBarPadding(View view, WindowInsetsCompat insets) {
        return applyPadding(view, insets);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the pending request so its callbacks do not run against a destroyed activity.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }
}
