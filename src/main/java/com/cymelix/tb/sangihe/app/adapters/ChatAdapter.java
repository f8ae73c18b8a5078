/*
 * Renders a chat thread in a RecyclerView. Each ChatMessage is sorted into one of seven row kinds
 * by its message type string and by whether its user id matches the id given to the constructor.
 * getItemViewType picks the kind, onCreateViewHolder inflates the matching layout and stores the
 * kind in the holder, and bind fills whichever views that layout has. onBindViewHolder then wires
 * taps on image and file rows to the two optional listeners. The adapter holds the list it was
 * given rather than a copy, so addMessage appends to the caller's list.
 */
package com.cymelix.tb.sangihe.app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.cymelix.tb.sangihe.app.R;
import com.cymelix.tb.sangihe.app.models.ChatMessage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.ChatViewHolder> {

    /**
     * Kept by reference: updateData swaps it and addMessage appends to it. It may be null, which
     * getItemCount treats as zero rows and addMessage ignores.
     */
    private List<ChatMessage> messageList;
    /**
     * Compared with each message's user id to decide which side a row belongs to. If this is null
     * it matches no message, so every row is drawn as someone else's.
     */
    private String currentUserId;

    /**
     * Both listeners are read when the tap happens, not when the row is bound, so they can be set
     * or replaced after rows are already on screen. While a listener is null, its taps do nothing.
     */
    private OnImageClickListener imageClickListener;
    private OnFileClickListener fileClickListener;

    /**
     * Row kinds returned by getItemViewType and kept in ChatViewHolder.viewType; each kind maps to
     * its own layout in onCreateViewHolder.
     */
    private static final int TYPE_TEXT_USER = 0;
    private static final int TYPE_TEXT_OTHER = 1;
    private static final int TYPE_SYSTEM = 2;
    private static final int TYPE_IMAGE_USER = 3;
    private static final int TYPE_IMAGE_OTHER = 4;
    private static final int TYPE_FILE_USER = 5;
    private static final int TYPE_FILE_OTHER = 6;

    public interface OnImageClickListener {
        void onImageClick(String imageUrl);
    }

    public interface OnFileClickListener {
        void onFileClick(String fileUrl, String fileName, boolean isVideo);
    }

    /**
     * Matches the extension anywhere in the lower-cased URL, not just at the end, so a query
     * string after it still counts: a URL ending in clip.MP4?dl=1 gives true. A null URL gives
     * false.
     */
    public static boolean isVideoFile(String url) {
        if (url == null) return false;
        String lower = url.toLowerCase();
        return lower.contains(".mp4") || lower.contains(".webm") ||
                lower.contains(".avi") || lower.contains(".mkv") ||
                lower.contains(".mov");
    }

    /**
     * Uses the same substring test as isVideoFile. bind checks video first, so a URL that matches
     * both lists gets the video icon.
     */
    public static boolean isAudioFile(String url) {
        if (url == null) return false;
        String lower = url.toLowerCase();
        return lower.contains(".mp3") || lower.contains(".3gp") ||
                lower.contains(".wav") || lower.contains(".amr") ||
                lower.contains(".aac") || lower.contains(".ogg");
    }

    public ChatAdapter(List<ChatMessage> messageList, String currentUserId) {
        this.messageList = messageList;
        this.currentUserId = currentUserId;
    }

    public void setOnImageClickListener(OnImageClickListener listener) {
        this.imageClickListener = listener;
    }

    public void setOnFileClickListener(OnFileClickListener listener) {
        this.fileClickListener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        ChatMessage message = messageList.get(position);

        // System messages are checked before ownership, so they look the same whoever sent them.
        if ("system".equals(message.getMessageType())) {
            return TYPE_SYSTEM;
        }

        // A message with no user id is treated as someone else's.
        boolean isCurrentUser = message.getUserId() != null &&
                message.getUserId().equals(currentUserId);

        if ("image".equals(message.getMessageType())) {
            return isCurrentUser ? TYPE_IMAGE_USER : TYPE_IMAGE_OTHER;
        }

        if ("file".equals(message.getMessageType())) {
            return isCurrentUser ? TYPE_FILE_USER : TYPE_FILE_OTHER;
        }

        // Any message type other than system, image or file, null included, falls back to a text
        // row.
        return isCurrentUser ? TYPE_TEXT_USER : TYPE_TEXT_OTHER;
    }

    @NonNull
    @Override
    public ChatViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view;

        // Each kind gets its own layout, so the set of views ChatViewHolder finds differs by kind.
        // An unexpected kind falls through to the user's text layout.
        switch (viewType) {
            case TYPE_SYSTEM:
                view = inflater.inflate(R.layout.item_chat_system, parent, false);
                return new ChatViewHolder(view, viewType);

            case TYPE_IMAGE_USER:
                view = inflater.inflate(R.layout.item_chat_image, parent, false);
                return new ChatViewHolder(view, viewType);

            case TYPE_IMAGE_OTHER:
                view = inflater.inflate(R.layout.item_chat_image_other, parent, false);
                return new ChatViewHolder(view, viewType);

            case TYPE_FILE_USER:
                view = inflater.inflate(R.layout.item_chat_file, parent, false);
                return new ChatViewHolder(view, viewType);

            case TYPE_FILE_OTHER:
                view = inflater.inflate(R.layout.item_chat_file_other, parent, false);
                return new ChatViewHolder(view, viewType);

            case TYPE_TEXT_OTHER:
                view = inflater.inflate(R.layout.item_chat_other, parent, false);
                return new ChatViewHolder(view, viewType);

            case TYPE_TEXT_USER:
            default:
                view = inflater.inflate(R.layout.item_chat_user, parent, false);
                return new ChatViewHolder(view, viewType);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ChatViewHolder holder, int position) {
        // bind fills the content first. The click wiring below depends on the holder's kind, which
        // was fixed when the holder was created.
        ChatMessage message = messageList.get(position);
        holder.bind(message);

        if (holder.viewType == TYPE_IMAGE_USER || holder.viewType == TYPE_IMAGE_OTHER) {
            if (holder.ivAttachment != null && message.getAttachmentUrl() != null) {
                final String imageUrl = message.getAttachmentUrl();
                // The URL is held in a final local, so the lambda keeps the value for this message
                // even if the holder is rebound later.
                holder.ivAttachment.setOnClickListener(v -> {
                    if (imageClickListener != null) {
                        imageClickListener.onImageClick(imageUrl);
                    }
                });
            } else if (holder.ivAttachment != null) {
                // Clearing the listener stops a recycled row that used to show an image from
                // opening the previous message's URL.
                holder.ivAttachment.setOnClickListener(null);
            }
        }

        if (holder.viewType == TYPE_FILE_USER || holder.viewType == TYPE_FILE_OTHER) {
            if (message.getAttachmentUrl() != null) {
                final String fileUrl = message.getAttachmentUrl();
                // Video detection and the file name are worked out once here and captured. The tap
                // therefore passes the same name bind shows: the message text when it is a plain
                // name, otherwise the last URL segment.
                final boolean isVideo = isVideoFile(fileUrl);
                final String fileName = holder.getFileName(message);

                holder.itemView.setOnClickListener(v -> {
                    if (fileClickListener != null) {
                        fileClickListener.onFileClick(fileUrl, fileName, isVideo);
                    }
                });
            }
        }
    }

    @Override
    public int getItemCount() {
        return messageList != null ? messageList.size() : 0;
    }

    public void updateData(List<ChatMessage> newMessages) {
        this.messageList = newMessages;
        // Refreshes every row, since nothing tells which rows changed.
        notifyDataSetChanged();
    }

    public void addMessage(ChatMessage message) {
        if (messageList != null) {
            // Appends to the list the caller passed in and notifies only the new last position; a
            // list of 5 gets index 5 inserted. With a null list the message is dropped without
            // error.
            messageList.add(message);
            notifyItemInserted(messageList.size() - 1);
        }
    }

    /**
     * Caches the views of one row. findViewById returns null for ids the inflated layout lacks,
     * which is why bind checks each view before use.
     */
    static class ChatViewHolder extends RecyclerView.ViewHolder {
        TextView tvMessage, tvTime, tvSender, tvCaption, tvFileName;
        ImageView ivAttachment, ivFileIcon, ivPlayOverlay;
        int viewType;

        ChatViewHolder(View itemView, int viewType) {
            super(itemView);
            this.viewType = viewType;
            tvMessage = itemView.findViewById(R.id.tv_message);
            tvTime = itemView.findViewById(R.id.tv_time);
            tvSender = itemView.findViewById(R.id.tv_sender);
            tvCaption = itemView.findViewById(R.id.tv_caption);
            tvFileName = itemView.findViewById(R.id.tv_file_name);
            ivAttachment = itemView.findViewById(R.id.iv_attachment);
            ivFileIcon = itemView.findViewById(R.id.iv_file_icon);
            ivPlayOverlay = itemView.findViewById(R.id.iv_play_overlay);
        }

        void bind(ChatMessage message) {
            // System rows show only the text and return early, so the sender, time and attachment
            // views are never touched.
            if (viewType == TYPE_SYSTEM) {
                if (tvMessage != null) {
                    tvMessage.setText(message.getMessage());
                }
                return;
            }

            if (tvSender != null) {
                // Own rows are labelled "Anda". Other rows use the sender's name, falling back to
                // "Dokter" when the user or the name is missing.
                if (viewType == TYPE_TEXT_USER || viewType == TYPE_IMAGE_USER || viewType == TYPE_FILE_USER) {
                    tvSender.setText("Anda");
                } else {
                    if (message.getUser() != null && message.getUser().getName() != null) {
                        tvSender.setText(message.getUser().getName());
                    } else {
                        tvSender.setText("Dokter");
                    }
                }
            }

            if (tvTime != null && message.getCreatedAt() != null) {
                tvTime.setText(formatTime(message.getCreatedAt()));
            }

            if (viewType == TYPE_IMAGE_USER || viewType == TYPE_IMAGE_OTHER) {
                if (ivAttachment != null && message.getAttachmentUrl() != null) {
                    Glide.with(ivAttachment.getContext())
                            .load(message.getAttachmentUrl())
                            .placeholder(R.drawable.ic_placeholder)
                            .error(R.drawable.ic_placeholder)
                            .into(ivAttachment);
                } else if (ivAttachment != null) {
                    // Clearing cancels any pending Glide load into this view, so an earlier
                    // request cannot land on a row that now has no image.
                    Glide.with(ivAttachment.getContext()).clear(ivAttachment);
                    ivAttachment.setImageResource(R.drawable.ic_placeholder);
                }

                if (tvCaption != null) {
                    // The message text serves as the caption. It is hidden when null or empty so
                    // no blank gap is left.
                    if (message.getMessage() != null && !message.getMessage().isEmpty()) {
                        tvCaption.setText(message.getMessage());
                        tvCaption.setVisibility(View.VISIBLE);
                    } else {
                        tvCaption.setVisibility(View.GONE);
                    }
                }
            } else if (viewType == TYPE_FILE_USER || viewType == TYPE_FILE_OTHER) {
                if (tvFileName != null) {
                    // Uses the same naming rule as getFileName, so the shown label and the name
                    // sent on tap agree.
                    String fileName = extractFileName(message.getMessage(), message.getAttachmentUrl());
                    tvFileName.setText(fileName);
                }

                if (message.getAttachmentUrl() != null) {
                    boolean isVideo = isVideoFile(message.getAttachmentUrl());
                    boolean isAudio = isAudioFile(message.getAttachmentUrl());

                    // Files that are neither video nor audio get the document icon, the layout's
                    // default, which a recycled row may have replaced.
                    if (isVideo && ivFileIcon != null) {
                        ivFileIcon.setImageResource(R.drawable.ic_video);
                    } else if (isAudio && ivFileIcon != null) {
                        ivFileIcon.setImageResource(R.drawable.ic_play);
                    } else if (ivFileIcon != null) {
                        ivFileIcon.setImageResource(R.drawable.ic_document);
                    }

                    // Visibility is set both ways because a recycled row may still show the
                    // overlay from an earlier media file.
                    if (ivPlayOverlay != null) {
                        if (isVideo || isAudio) {
                            ivPlayOverlay.setVisibility(View.VISIBLE);
                        } else {
                            ivPlayOverlay.setVisibility(View.GONE);
                        }
                    }
                }
            } else {
                if (tvMessage != null) {
                    tvMessage.setText(message.getMessage());
                }
            }
        }

        String getFileName(ChatMessage message) {
            return extractFileName(message.getMessage(), message.getAttachmentUrl());
        }

        private String extractFileName(String messageText, String attachmentUrl) {
            // Message text counts as a file name only when it is non-empty and does not start with
            // "http". A URL sent as text therefore falls through to the attachment URL.
            if (messageText != null && !messageText.isEmpty() && !messageText.startsWith("http")) {
                return messageText;
            }

            if (attachmentUrl != null) {
                String[] segments = attachmentUrl.split("/");
                String fileName = segments[segments.length - 1];
                // Strip the query string unless the '?' sits within the first few characters
                if (fileName.contains("?") && fileName.lastIndexOf('?') > 3) {
                    // For a URL ending in docs/report.pdf?v=2, the last segment is report.pdf?v=2.
                    // Its '?' is at index 10, past 3, so the result is report.pdf.
                    fileName = fileName.substring(0, fileName.lastIndexOf('?'));
                }
                return fileName;
            }

            // Reached when there is neither usable text nor an attachment URL.
            return "File";
        }

        /**
         * Reduces an ISO-like timestamp to HH:mm. The "T" becomes a space, and "Z" and fractional
         * seconds are dropped so the fixed pattern can parse it. A trailing "Z" is read as UTC,
         * anything else in the device's default time zone. If parsing fails, characters 11 to 15
         * are taken, which is the HH:mm slot in that layout. Shorter strings give "12:00".
         */
        private String formatTime(String dateTimeString) {
            try {
                String cleaned = dateTimeString.replace("T", " ")
                        .replace("Z", "")
                        .replaceAll("\\.[0-9]+", "");

                SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                // The check reads the original string because cleaned has already lost its Z.
                if (dateTimeString.endsWith("Z")) {
                    inputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                }
                Date date = inputFormat.parse(cleaned);

                SimpleDateFormat outputFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
                return outputFormat.format(date);
            } catch (Exception e) {
                if (dateTimeString.length() >= 16) {
                    return dateTimeString.substring(11, 16);
                }
                return "12:00";
            }
        }
    }
}
