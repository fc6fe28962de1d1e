/*
 * Shows the user's purchase history, one row per purchase with its date, time, amount, purchase
 * type and currency. RecyclerView gets rows from createPurchaseViewHolder, and bindItem passes the
 * purchase at each position to PurchaseViewHolder.bind. The constructor casts its activity to
 * InAppPurchaseActivity, so it must be built with one.
 */
package com.mobile.android.grptalk.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mobile.android.grptalk.R;
import com.mobile.android.grptalk.TelebuTalkApplication;
import com.mobile.android.grptalk.model.PurchaseResponse.PurchaseItem;
import com.mobile.android.grptalk.purchase.InAppPurchaseActivity;
import com.mobile.android.grptalk.utils.AppUtils;

import java.util.Date;
import java.util.List;

public class PurchaseAdapter
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public List<PurchaseItem> purchases;
    private PurchaseItemListener listener;
    InAppPurchaseActivity activity;

    public PurchaseAdapter(List<PurchaseItem> purchases, Activity activity) {
        this.purchases = purchases;
        this.activity = (InAppPurchaseActivity) activity;
    }

    @Override
    public int getItemCount() {
        // purchases must be non-null, since size is called without a check.
        return purchases.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createPurchaseViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because every holder comes from createPurchaseViewHolder, which ignores
        // viewType.
        bindItem((PurchaseViewHolder) holder, position);
    }

    public void bindItem(PurchaseViewHolder holder, int position) {
        holder.bind(purchases.get(position));
    }

    public PurchaseViewHolder createPurchaseViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(R.layout.list_item_inapppurchase, parent, false);
        return new PurchaseViewHolder(view);
    }

    public interface PurchaseItemListener {

    }

    class PurchaseViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        PurchaseItem purchase;

        TextView dateText;
        TextView timeText;
        TextView amountText;
        TextView purchaseText;
        TextView currencyText;

        PurchaseViewHolder(View itemView) {
            super(itemView);
            dateText = (TextView) itemView.findViewById(R.id.txtdate);
            timeText = (TextView) itemView.findViewById(R.id.txttime);
            amountText = (TextView) itemView.findViewById(R.id.txtrecharamount);
            purchaseText = (TextView) itemView.findViewById(R.id.txtinapppurchase);
            currencyText = (TextView) itemView.findViewById(R.id.txtUserCurrancy);

        }

        void bind(PurchaseItem item) {
            this.purchase = item;

            // The currency code is read from the app preferences under "Currency", with "INR" when
            // unset. A trailing space separates it from the amount.
            currencyText.setText(TelebuTalkApplication.getPreferences().getString("Currency", "INR")+" ");
            this.amountText.setText(this.purchase.getRequestedAmount());
            this.purchaseText.setText(this.purchase.getPurchaseType());
            // The payment date is parsed once and then formatted twice, as a date with an ordinal
            // and as a 12-hour time.
            Date combinedDate = AppUtils.parseDateTime(this.purchase.getPaymentDate());

            this.dateText.setText(AppUtils.formatDateWithOrdinal(combinedDate));
            this.timeText.setText(AppUtils.formatTime12h(combinedDate));
        }

        @Override
        public void onClick(View view) {
            // No action is taken on click
            PurchaseItemListener purchaseItemListener = listener;
        }
    }

}
