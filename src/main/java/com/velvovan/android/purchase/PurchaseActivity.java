package com.velvovan.android.purchase;

import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.velvovan.android.purchase.preferences.PurchasePreferences;
import com.velvovan.android.purchase.store.AppStore;

import velvovan.multiplephotoresizer.R;

/**
 * Says what the purchase unlocks and asks the app store for it.
 */
public class PurchaseActivity extends AppCompatActivity {

    public static final String GOLD_APP_PRODUCT = "gold_app";

    private PurchasePreferences purchasePreferences;
    private TextView purchaseState;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);
        purchasePreferences = PurchasePreferences.newInstance(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.purchase_title);
        }

        purchaseState = findViewById(R.id.purchase_state);
        showPurchaseState();

        Button buyButton = findViewById(R.id.buy_button);
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean paid = AppStore.purchase(PurchaseActivity.this, GOLD_APP_PRODUCT);
                if (paid) {
                    purchasePreferences.setGoldApp(true);
                    showPurchaseState();
                } else {
                    purchaseState.setText(R.string.purchase_not_made);
                }
            }
        });
    }

    private void showPurchaseState() {
        purchaseState.setText(purchasePreferences.getGoldApp() ? R.string.purchase_made : R.string.purchase_locked);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
