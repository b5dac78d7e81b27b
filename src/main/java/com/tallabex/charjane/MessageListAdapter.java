/*
 * Shows a list of UserMessage objects as chat rows of two kinds, chosen by each message's isMine
 * flag. getItemViewType maps a message to a view type, onCreateViewHolder inflates the matching
 * layout and holder, and onBindViewHolder fills that holder from the message at the same position.
 * Positions index the caller's live list, so any change to that list needs a notify call before
 * the view reads it again.
 */
package com.tallabex.charjane;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

/**
 * RecyclerView adapter for chat rows. The user's own messages use my_message_list_layout, the
 * others their_message_list_layout with the sender's name and avatar, the same layouts and ids
 * Message_list_Activity's list adapter uses.
 */
public class MessageListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int VIEW_TYPE_MESSAGE_SENT = 1;
    private static final int VIEW_TYPE_MESSAGE_RECEIVED = 2;

    private final Context mContext;
    private final List<UserMessage> mMessageList;

    public MessageListAdapter(Context context, List<UserMessage> messageList) {
        mContext = context;
        // The list is kept by reference, so rows the activity adds show after notifyDataSetChanged.
        mMessageList = messageList;
    }

    @Override
    public int getItemCount() {
        return mMessageList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // isMine is true only when typ is exactly "1", so any other typ, null included, renders as
        // a received row.
        return mMessageList.get(position).isMine() ? VIEW_TYPE_MESSAGE_SENT : VIEW_TYPE_MESSAGE_RECEIVED;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        // Any view type other than SENT falls through to the received layout.
        if (viewType == VIEW_TYPE_MESSAGE_SENT) {
            View view = inflater.inflate(R.layout.my_message_list_layout, parent, false);
            return new SentMessageHolder(view);
        }
        View view = inflater.inflate(R.layout.their_message_list_layout, parent, false);
        return new ReceivedMessageHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        UserMessage message = mMessageList.get(position);
        // Dispatch is by holder class rather than view type, which works because
        // onCreateViewHolder pairs each type with exactly one holder class.
        if (holder instanceof SentMessageHolder) {
            ((SentMessageHolder) holder).bind(message);
        } else {
            ((ReceivedMessageHolder) holder).bind(message);
        }
    }

    private static class SentMessageHolder extends RecyclerView.ViewHolder {
        final TextView messageText, timeText;

        SentMessageHolder(View itemView) {
            super(itemView);
            // The two layouts use different ids for body and date, so each holder looks up its
            // own.
            messageText = (TextView) itemView.findViewById(R.id.message_body);
            timeText = (TextView) itemView.findViewById(R.id.message_date);
        }

        void bind(UserMessage message) {
            messageText.setText(message.getMessage());
            // Linkify scans the text already set, so it must run after setText, and again on every
            // bind since recycled views get new text.
            Linkify.addLinks(messageText, Linkify.ALL);
            timeText.setText(message.getSendDateTime());
        }
    }

    private static class ReceivedMessageHolder extends RecyclerView.ViewHolder {
        final TextView messageText, timeText, nameText;
        final ImageView profileImage;

        ReceivedMessageHolder(View itemView) {
            super(itemView);
            messageText = (TextView) itemView.findViewById(R.id.message_body_content);
            timeText = (TextView) itemView.findViewById(R.id.message_date_content);
            nameText = (TextView) itemView.findViewById(R.id.message_name);
            profileImage = (ImageView) itemView.findViewById(R.id.message_avatar);
        }

        void bind(UserMessage message) {
            messageText.setText(message.getMessage());
            Linkify.addLinks(messageText, Linkify.ALL);
            timeText.setText(message.getSendDateTime());
            nameText.setText(message.getSenderName());
            // The avatar is a local file; without one the layout's own image stays.
            String icon = message.getIcon();
            // Holders are recycled, so the avatar is reset first; otherwise a row with no icon, a
            // missing file or an undecodable file would keep the previous row's picture.
            profileImage.setImageResource(R.drawable.no_icon);
            if (icon != null && !icon.isEmpty()) {
                File file = new File(icon);
                if (file.exists()) {
                    // decodeFile gives null for a file it cannot decode, leaving no_icon shown.
                    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    if (bitmap != null) profileImage.setImageBitmap(bitmap);
                }
            }
        }
    }
}
