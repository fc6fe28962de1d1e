/*
 * Shows each Contact from a list the caller supplies as a row with its image and name. Picasso
 * loads the image through ProfileTransform and shows a placeholder until it arrives. The adapter
 * keeps the caller's list as given in the public contacts field, so whoever changes that list must
 * notify the adapter. A tap on a row passes that row's contact to the ContactClickListener, if one
 * was given.
 */
package com.mobile.android.grptalk.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mobile.android.grptalk.R;
import com.mobile.android.grptalk.model.Contact;
import com.mobile.android.grptalk.utils.ProfileTransform;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ContactsAdapter2 extends RecyclerView.Adapter {
    public List<Contact> contacts;
    private Context context;
    private ContactClickListener listener;

    /**
     * Keeps the contact from its latest bind, so after recycling a tap reports the row now on
     * screen.
     */
    class ContactViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        Contact contact;
        TextView nameView;
        ImageView imageView;

        ContactViewHolder(View itemView) {
            super(itemView);

            // The click listener is set once for each holder; bind only swaps the contact it
            // reports.
            itemView.setOnClickListener(this);

            imageView = (ImageView) itemView.findViewById(R.id.imgContact);
            nameView = (TextView) itemView.findViewById(R.id.txtContactName);
        }

        void bind(Contact contact) {
            this.contact = contact;

            Picasso.get().load(this.contact.imagePath).placeholder(R.drawable.ic_profile_pre_loader).transform(new ProfileTransform()).into(imageView);
            nameView.setText(this.contact.name);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onContactSelected(contact);
            }
        }
    }

    public ContactsAdapter2(List<Contact> contacts, ContactClickListener listener, Context context) {
        this.contacts = contacts;
        this.listener = listener;
        this.context = context;
    }

    public interface ContactClickListener {
        void onContactSelected(Contact contact);
    }

    @Override
    public int getItemCount() {
        return this.contacts.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createContactViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createContactViewHolder builds every holder, whatever the
        // viewType.
        bindItem((ContactViewHolder) holder, position);
    }

    public void bindItem(ContactViewHolder holder, int position) {
        holder.bind(this.contacts.get(position));
    }

    public ContactViewHolder createContactViewHolder(ViewGroup parent, int viewType) {
        // Inflating against the parent without attaching lets the RecyclerView add the row itself
        // while the row still gets the parent's layout params.
        return new ContactViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.selected_contact_item, parent, false));
    }
}
