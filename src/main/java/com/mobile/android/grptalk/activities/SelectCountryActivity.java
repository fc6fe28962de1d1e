/*
 * Lets the user pick a country from a list passed in by the caller and returns it. onCreate reads
 * a CountryList from the "countriesList" extra and then builds a vertical list whose adapter
 * reports taps through onCountrySelected. That callback returns the chosen country under
 * "countryItem" with RESULT_OK and finishes. The back button leaves without setting a result.
 */
package com.mobile.android.grptalk.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mobile.android.grptalk.R;
import com.mobile.android.grptalk.adapters.CountrySelectAdapter;
import com.mobile.android.grptalk.model.CountryList;

public class SelectCountryActivity extends AppCompatActivity implements CountrySelectAdapter.CountryClickListener {

    CountryList countryList;
    private RecyclerView countryRecycler;
    private ImageView backButton;
    private CountrySelectAdapter countryAdapter;

    private void initViews() {
        countryRecycler = findViewById(R.id.country_rv);
        LinearLayoutManager layoutManager = new LinearLayoutManager(
                this, LinearLayoutManager.VERTICAL, false);
        countryRecycler.setLayoutManager(layoutManager);
        // Builds the adapter from countryList, so onCreate must read the extra before calling
        // initViews.
        setupAdapter();
        backButton = findViewById(R.id.rlyback);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishes without setResult, so the caller gets RESULT_CANCELED.
                onBackPressed();
            }
        });
    }

    private void setupAdapter() {
        countryAdapter = new CountrySelectAdapter(countryList.getCountries(), this, this);
        countryRecycler.setAdapter(countryAdapter);
    }

    @Override
    public void onCountrySelected(CountryList.Country countryItem) {
        Intent intent = new Intent();
        // The chosen country is placed in the result intent under "countryItem", with RESULT_OK.
        setResult(RESULT_OK, intent.putExtra("countryItem", countryItem));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selectcountry);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // countryList stays null when the intent has no extras.
        if (getIntent().getExtras() != null) {
            countryList = (CountryList) getIntent().getExtras().get("countriesList");
        }
        initViews();
    }
}
