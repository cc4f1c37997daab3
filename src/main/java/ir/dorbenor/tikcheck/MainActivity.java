package ir.dorbenor.tikcheck;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.core.graphics.Insets;
import androidx.core.view.GravityCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import ir.dorbenor.tikcheck.model.ContactModel;
import ir.dorbenor.tikcheck.model.MessageModel;

import java.util.List;
import java.util.stream.Collectors;

/**
 * The dashboard: buttons to the tests, results and participants screens, and a drawer with the
 * inbox (marked while new messages exist), settings, support, help and logout.
 */
public class MainActivity extends androidx.appcompat.app.AppCompatActivity {

    DrawerLayout drawerLayout;
    NavigationView navigationView;
    View newMarker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_main);
        View mainView = findViewById(R.id.main);
        ViewCompat.setOnApplyWindowInsetsListener(mainView, new ApiCallbacks(8));
        // the drawer layout ignores its own padding, so the insets go to its content view
        drawerLayout = (DrawerLayout) mainView.getParent();
        navigationView = findViewById(R.id.nav_view);
        newMarker = navigationView.getMenu().findItem(R.id.nav_inbox).getActionView().findViewById(R.id.newMarker);
        TextView userDisplayName = findViewById(R.id.main_userDisplayName);
        if (Utility.schoolInfo != null) {
            userDisplayName.setText(Utility.schoolInfo.getName());
        }

        findViewById(R.id.main_menuIcon).setOnClickListener(v -> drawerLayout.openDrawer(GravityCompat.START));
        findViewById(R.id.main_scanTestButton).setOnClickListener(v -> openScreen(TestsActivity.class));
        findViewById(R.id.main_getTestResultsButton).setOnClickListener(v -> openScreen(GetTestResultsActivity.class));
        findViewById(R.id.main_manageParticipantsButton).setOnClickListener(v -> openScreen(ParticipantsActivity.class));
        navigationView.setNavigationItemSelectedListener(this::onDrawerItemSelected);

        // new messages mark the inbox item; right after sign-in they are shown at once
        List<MessageModel> newMessages = Utility.messages.stream().filter(MainActivity::matchesMessage).collect(Collectors.toList());
        newMarker.setVisibility(newMessages.isEmpty() ? View.GONE : View.VISIBLE);
        if (savedInstanceState == null && getIntent().getBooleanExtra("is_from_login", false) && !newMessages.isEmpty()) {
            new InboxDialogFragment(newMessages, true).show(getSupportFragmentManager(), "INBOX_DIALOG");
        }
    }

    // The screens return here by starting MainActivity again, so this one finishes.
    private void openScreen(Class<?> screen) {
        Intent intent = new Intent();
        intent.setClass(this, screen);
        startActivity(intent);
        finish();
    }

    private boolean onDrawerItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.nav_inbox) {
            new InboxDialogFragment(Utility.messages, true).show(getSupportFragmentManager(), "INBOX_DIALOG");
        } else if (id == R.id.nav_settings) {
            new SettingsDialogFragment().show(getSupportFragmentManager(), "SETTINGS_DIALOG");
        } else if (id == R.id.nav_support) {
            new SupportDialogFragment().show(getSupportFragmentManager(), "SUPPORT_DIALOG");
        } else if (id == R.id.nav_help) {
            Utility.contacts.stream().filter(MainActivity::matchesContact).findFirst().ifPresent(this::openHelp);
        } else if (id == R.id.nav_logout) {
            SharedPreferences sharedPref = getSharedPreferences("ir.dorbenor.tikcheck_preferences", MODE_PRIVATE);
            sharedPref.edit().remove("secret_pass").apply();
            Intent intent = new Intent();
            intent.setClass(this, LoginActivity.class);
            startActivity(intent);
            finish();
        }
        drawerLayout.closeDrawer(GravityCompat.START);
        return false;
    }

    private void openHelp(ContactModel contact) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(contact.getContact_value())));
    }

    // Called by InboxDialogFragment when the inbox opened with clearIndicator is dismissed.
    public void updateViewAfterInboxDismiss() {
        newMarker.setVisibility(View.GONE);
    }

    // keeps the layout clear of the system bars (ApiCallbacks mode 8)
    static WindowInsetsCompat applyWindowInsets(View view, WindowInsetsCompat insets) {
        Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
        return insets;
    }

    // FilterPredicate mode 1: a message not seen yet
    static boolean matchesMessage(MessageModel message) {
        return message.isNew();
    }

    // FilterPredicate mode 0: the contact the help item opens
    static boolean matchesContact(ContactModel contact) {
        return "help".equals(contact.getContact_name());
    }
}
