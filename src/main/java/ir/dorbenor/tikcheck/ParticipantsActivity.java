/*
 * Sets up an edge-to-edge screen whose root view gets the system-bar insets as padding, through
 * ApiCallbacks mode 9 calling applyWindowInsets. A tab listener swaps the fragment in the tab
 * content area by tab position, and then two tabs are added. The return icon goes back to the
 * dashboard by starting MainActivity and finishing this activity.
 */
package ir.dorbenor.tikcheck;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.tabs.TabLayout;

/**
 * Manages participants in two tabs: the participants and their categories.
 */
public class ParticipantsActivity extends androidx.appcompat.app.AppCompatActivity {

    // Used by ApiCallbacks (mode 9): keeps the layout clear of the system bars.
    static WindowInsetsCompat applyWindowInsets(View view, WindowInsetsCompat insets) {
        Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
        // Returned unconsumed, so child views still receive the insets.
        return insets;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        androidx.activity.EdgeToEdge.enable(this);
        setContentView(R.layout.activity_participants);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), new ApiCallbacks(9));

        TabLayout tabLayout = findViewById(R.id.participants_tabLayout);
        // Added before the tabs, so the first tab added is selected through it and shown.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Position 0 shows ParticipantsFragment and any other position the category list;
                // replace builds a new fragment on each selection, so the old one's state is
                // dropped.
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.participants_tabContent, tab.getPosition() == 0 ? new ParticipantsFragment() : new ParticipantsCategoryFragment())
                        .commit();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            // Reselecting the current tab keeps its fragment as it is.
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // The order of adding fixes the positions 0 and 1 that onTabSelected maps to fragments.
        tabLayout.addTab(tabLayout.newTab().setText("داوطلبین"));
        tabLayout.addTab(tabLayout.newTab().setText("دسته‌بندی‌ها"));

        findViewById(R.id.participants_returnIcon).setOnClickListener(v -> {
            Intent intent = new Intent();
            intent.setClass(ParticipantsActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
        });
    }
}
