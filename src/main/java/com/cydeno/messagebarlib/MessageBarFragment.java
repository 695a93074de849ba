/*
 * Builds a chat input bar: a text field with attach, smile and send buttons, and a bottom
 * container below it that holds either the emoji/sticker panel or the attachment panel, swapped by
 * fragment transactions. Feature flags come from the arguments written by the nested Builder and
 * are read in onCreate, so arguments must be set before the fragment is created. The whole view
 * moves by translationY: showing a panel slides it to 0, hiding a panel pushes it down by
 * bottomBarHeight, and keyboard events lift it by keyboardOffset. Each layout change is reported
 * through MessageBarListener.onBottomHeightChanged, and user actions are wrapped in MessageBarData
 * and sent to onMessageEvent.
 */
package com.cydeno.messagebarlib;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydeno.messagebarlib.attach.AttachTopContainer;
import com.cydeno.messagebarlib.attach.MessageBarAttachment;
import com.cydeno.messagebarlib.keyboard.DimensionUtils;
import com.cydeno.messagebarlib.keyboard.KeyboardHelper;
import com.cydeno.messagebarlib.keyboard.SmsUtils;
import com.cydeno.messagebarlib.stickers.Sticker;
import com.cydeno.messagebarlib.stickers.StickerFragment;

import java.util.ArrayList;

/**
 * Панель ввода сообщения с кнопками показа панели выбора:
 * 1. эмоджи
 * 2. стикеров
 * 3. вложений
 * <p/>
 * Поддерживает следующие действия:
 * 1. Показ/прятаение бара с анимацией
 * 2. Ввод текста, в том числе эмоджи через EditText
 * 3. Удаление текста, в том числе эмоджи при помощи клавиши backspace
 * 5. Вывод таб панелей с содержимым (стикеры/эмоджи/вложения)
 */
public class MessageBarFragment extends Fragment
        implements AttachBarFragment.AttachListener, KeyboardHelper.KeyboardListener, SmileBarFragment.SmileBarListener {
    /**
     * Pixel height of the area below the input row, first taken from the bottom_bar_height
     * dimension and later replaced by the keyboard height. It is also the translation that pushes
     * that area off screen when no panel or keyboard is shown.
     */
    private int bottomBarHeight;
    /**
     * Last keyboard state reported by KeyboardHelper. Button clicks use it to choose between
     * closing a panel and only dismissing the keyboard.
     */
    private boolean keyboardOpen;

    private ImageView attachButton;
    private ImageView smileButton;
    private ImageView sendButton;

    private LinearLayout messageLayout;
    private EditText messageEdit;
    private ViewGroup bottomContainer;
    private AttachTopContainer attachContainer;
    private TextView charCountView;
    private TextView smsCountView;


    /**
     * At most one of smileBar and attachBar is non-null, because showing either one removes and
     * nulls the other. A non-null panel adds the bottom container to getBarHeight.
     */
    private SmileBarFragment smileBar;
    private AttachBarFragment attachBar;
    /**
     * May be null; every call through it is guarded.
     */
    private MessageBarListener listener;
    private KeyboardHelper keyboardProvider;
    private boolean canEmoji;
    private boolean canStickers;

    private boolean canPhoto;
    private boolean canVideo;
    private boolean canMap;
    private boolean withCounter;
    private String initialText;

    /**
     * Необходимо, для подъема бара на высоту клавиатуры в том случае, если клавиатура изменит свое состояние,
     * а бар будет спрятан(например, открыта панель стикеров или вложений)
     */
    private int keyboardOffset;
    /**
     * Set by hideMessageBar and showMessageBar. When true it overrides the keyboard and panel
     * translation in moveMessageBar.
     */
    private boolean hidden;
    /**
     * Вложени, которые надо показать при первой возможности
     */
    private ArrayList<MessageBarAttachment> pendingAttaches;
    /**
     * When true, keeps the send button enabled even with no text and no attachments.
     */
    private boolean forceSendEnabled;
    /**
     * Gets typing start and stop events from the text watcher. Null turns those events off.
     */
    private TypingListener typingListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flags read here are used by onCreateView, so this must run first.
        readArguments();
        bottomBarHeight = getResources().getDimensionPixelSize(R.dimen.bottom_bar_height);
        keyboardProvider = new KeyboardHelper();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // bindViews has to run before setClickListeners and updateSendButton, because both of them
        // use the bound views.
        View root = inflater.inflate(R.layout.message_bar_fragment, container, false);
        bindViews(root);
        setClickListeners();
        updateSendButton();
        boolean showAttaches = canPhoto || canVideo || canMap;
        attachButton.setVisibility(showAttaches ? View.VISIBLE : View.GONE);
        // With the attach button gone, the text field gets a 16dp left padding in its place.
        if (!showAttaches) {
            messageEdit.setPadding((int) DimensionUtils.dpToPx(16.0F, getActivity()), messageEdit.getPaddingTop(),
                    messageEdit.getPaddingRight(), messageEdit.getPaddingBottom());
        }
        if (withCounter) {
            addCounterWatcher();
        }
        // The watchers are already registered here, so setting the initial text also updates the
        // send button and the counter.
        if (initialText != null) {
            messageEdit.setText(initialText);
        }
        // Attachments added before the view existed are applied now that attachContainer is bound.
        if (pendingAttaches != null) {
            flushPendingAttaches();
        }
        return root;
    }

    /**
     * The counters appear only once the text wraps past one line. If SmsUtils reports 7-bit
     * encoding, 200 typed characters show "200/160", and an SMS count above 1 shows the count
     * view. The limit stays 0 if the encoding matches neither constant.
     */
    private void addCounterWatcher() {
        messageEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (messageEdit.getLineCount() > 1) {
                    charCountView.setVisibility(View.VISIBLE);
                    String text = messageEdit.getText().toString();
                    int t = SmsUtils.getEncoding(text);
                    int charCount = text.length();
                    int charLimit = 0;
                    if (t == SmsUtils.ENCODING_7BIT) {
                        charLimit = 160;
                    } else if (t == SmsUtils.ENCODING_16BIT) {
                        charLimit = 70;
                    }
                    int smsCount = SmsUtils.getSmsCount(text);
                    charCountView.setText(charCount + "/" + charLimit);
                    if (smsCount > 1) {
                        smsCountView.setVisibility(View.VISIBLE);
                        smsCountView.setText(getString(R.string.mb_sms_count, smsCount));
                    } else {
                        smsCountView.setVisibility(View.GONE);
                    }
                } else {
                    charCountView.setVisibility(View.GONE);
                    smsCountView.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void readArguments() {
        // Missing keys fall back to Bundle defaults: false for the flags and null for the text.
        Bundle arguments = getArguments();
        canEmoji = arguments.getBoolean("can_emoji");
        canStickers = arguments.getBoolean("can_stickers");
        canPhoto = arguments.getBoolean("can_photo");
        canVideo = arguments.getBoolean("can_video");
        canMap = arguments.getBoolean("can_map");
        initialText = arguments.getString("text");
        withCounter = arguments.getBoolean("with_counter");
    }

    private void bindViews(View root) {
        attachButton = (ImageView) root.findViewById(R.id.ivAttach);
        smileButton = (ImageView) root.findViewById(R.id.ivSmile);
        sendButton = (ImageView) root.findViewById(R.id.ivSend);

        bottomContainer = (ViewGroup) root.findViewById(R.id.bottom_container);
        attachContainer = (AttachTopContainer) root.findViewById(R.id.top_container);

        messageLayout = (LinearLayout) root.findViewById(R.id.llMessage);
        messageEdit = (EditText) root.findViewById(R.id.etMessageSend);
        charCountView = (TextView) root.findViewById(R.id.tvCharCount);
        smsCountView = (TextView) root.findViewById(R.id.tvSmsCount);
    }

    private void setClickListeners() {
        // При нажатии на кнопку вложений показывается спрятанное нижнее меню.
        attachButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // There are three cases. With no attach panel, one is created and shown, which
                // also replaces an open smile panel. With the panel open and the keyboard closed,
                // the panel closes. With the keyboard open, only the keyboard is dismissed and the
                // panel stays.
                if (attachBar == null) {
                    attachBar = AttachBarFragment.newInstance(canPhoto, canVideo, canMap);
                    showAttachBar(attachBar);
                } else if (!keyboardOpen) {
                    hideAttachBar(attachBar);
                } else {
                    KeyboardHelper.hideKeyboard(getActivity());
                }
            }
        });
        smileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same three-way logic as the attach button, applied to the emoji/sticker panel.
                if (smileBar == null) {
                    smileBar = SmileBarFragment.newInstance(canEmoji, canStickers);
                    showSmileBar(smileBar);
                } else if (!keyboardOpen) {
                    hideSmileBar(smileBar);
                } else {
                    KeyboardHelper.hideKeyboard(getActivity());
                }
            }
        });
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty text is sent as null. The click does not check content itself;
                // updateSendButton's enabled state guards it.
                String text = messageEdit.getText().toString();
                MessageBarData data = new MessageBarData(MessageBarData.MessageBarAction.MESSAGE);
                data.setText(text.isEmpty() ? null : text);

                // Attachments move into the event and the strip is cleared. The new, smaller
                // height is reported first because the strip no longer counts in getBarHeight.
                if (attachContainer.hasAttachments()) {
                    data.setAttachments(attachContainer.getAttachList());
                    attachContainer.clear();
                    if (listener != null) {
                        listener.onBottomHeightChanged(getBarHeight());
                    }
                }
                if (listener != null) {
                    listener.onMessageEvent(data);
                }
                // Clearing the field fires the text watcher again, which updates the send button
                // and may send typing false.
                messageEdit.setText("");
            }
        });
        // Typing true is sent at most once per 10000 ms of edits. lastTypingTime starts at 0, so
        // the first edit fires. For example, edits at t and t+5s send one true, and an edit at
        // t+11s sends another. Any edit that leaves the text empty sends false.
        messageEdit.addTextChangedListener(new TextWatcher() {
            private long lastTypingTime;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSendButton();
                if (typingListener != null) {
                    long curTime = System.currentTimeMillis();
                    if (curTime - lastTypingTime > 10000) {
                        typingListener.onTypingChanged(true);
                        lastTypingTime = curTime;
                    }
                    if (s.length() == 0) {
                        typingListener.onTypingChanged(false);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // One-shot listener. The first layout with a positive bottom places the bar through
        // moveMessageBar, then unregisters itself. Before that layout, getBarHeight would read a
        // measured height of 0.
        messageEdit.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // размер изменился -> покажем, спрятанный бар
                if (bottom > 0) {
                    moveMessageBar();
                    messageEdit.removeOnLayoutChangeListener(this);
                }
            }
        });
        attachContainer.setOnRemoveAttachListener(new AttachTopContainer.AttachmentRemoveListener() {
            @Override
            public void onAttachmentRemoved(MessageBarAttachment attach) {
                // The height is reported only when the last attachment goes, since only then does
                // the strip drop out of getBarHeight. Local attachments also produce a
                // REMOVE_ATTACH event carrying a one-item list.
                if (!attachContainer.hasAttachments() && listener != null) {
                    listener.onBottomHeightChanged(getBarHeight());
                }
                if (attach.isLocal()) {
                    MessageBarData result = new MessageBarData(MessageBarData.MessageBarAction.REMOVE_ATTACH);
                    ArrayList<MessageBarAttachment> list = new ArrayList<MessageBarAttachment>();
                    list.add(attach);
                    result.setAttachments(list);
                    if (listener != null) {
                        listener.onMessageEvent(result);
                    }
                }
                updateSendButton();
            }
        });
    }

    private void updateSendButton() {
        boolean enabledAttaches = attachContainer.hasAttachments();
        // Whitespace-only text such as "   " trims to length 0, so it does not enable sending on
        // its own.
        boolean enabledText = getInputText().trim().length() > 0;
        sendButton.setEnabled(enabledAttaches || enabledText || forceSendEnabled);
    }

    private void showSmileBar(SmileBarFragment smileBar) {
        // Called from the smile click after the field is set, so the first check is true exactly
        // when the attach panel is open. In that case the panels swap with a slide. Otherwise the
        // bar slides up from its offset to 0, and the height, which now includes the bottom
        // container, is reported.
        Log.d("MessageBarFragment", "showSmileBar");
        smileBar.setListener(this);
        FragmentTransaction transaction = ((AppCompatActivity) getActivity()).getSupportFragmentManager().
                beginTransaction();
        if (this.smileBar != null && attachBar != null) { //уже был
            transaction.setCustomAnimations(R.anim.slide_right_to_left_in_supp, R.anim.slide_right_to_left_out_supp);
        } else {
            // Открываем бар снизу
            ObjectAnimator.ofFloat(getView(), "translationY", 0).setDuration(200).start();
            if (listener != null) {
                listener.onBottomHeightChanged(getBarHeight());
            }
        }
        // This replace goes through the support manager, while the attach panel was added through
        // the framework manager, so the attach panel is removed by its own transaction below.
        transaction.replace(R.id.bottom_container, smileBar);
        transaction.commit();
        if (attachBar != null) {
            getFragmentManager().beginTransaction().remove(attachBar).commit();
        }
        this.attachBar = null;
        attachButton.setActivated(false);
        smileButton.setActivated(true);
        // The keyboard is dismissed so the panel takes its place.
        if (keyboardOpen) {
            KeyboardHelper.hideKeyboard(getActivity());
        }
    }

    private void showAttachBar(AttachBarFragment attachBar) {
        // Mirror of showSmileBar with the managers swapped. From the attach click the field is
        // already set, so the slide branch runs only when the smile panel is open.
        Log.d("MessageBarFragment", "showAttachBar1 side=");
        attachBar.setListener(this);
        android.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
        if (smileBar != null && this.attachBar != null) { //уже был
            transaction.setCustomAnimations(R.animator.slide_left_to_right_in, R.animator.slide_left_to_right_out);
        } else {
            Log.d("MessageBarFragment", "showAttachBar3");
            // Открываем бар снизу
            ObjectAnimator.ofFloat(getView(), "translationY", 0).setDuration(200).start();
            if (listener != null) {
                listener.onBottomHeightChanged(getBarHeight());
            }
            //обновляем отступ списка сообщений
        }
        transaction.replace(R.id.bottom_container, attachBar);
        transaction.commit();
        if (smileBar != null) {
            ((AppCompatActivity) getActivity()).getSupportFragmentManager().beginTransaction().remove(smileBar).commit();
        }
        this.smileBar = null;
        attachButton.setActivated(true);
        smileButton.setActivated(false);
        if (keyboardOpen) {
            KeyboardHelper.hideKeyboard(getActivity());
        }
    }

    private void hideSmileBar(final SmileBarFragment smileBar) {
        // State is cleared at once, so the height reported below already leaves out the panel
        // while it is still sliding down. The fragment is removed only when the animation ends,
        // and only if the fragment is still attached to an activity.
        smileBar.setListener(null);
        this.smileBar = null;
        smileButton.setActivated(false);
        final Animator animator = ObjectAnimator.ofFloat(getView(), "translationY", bottomBarHeight).setDuration(200);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (getActivity() != null) {
                    ((AppCompatActivity) getActivity()).getSupportFragmentManager().beginTransaction().remove(smileBar).commit();
                }
            }
        });
        animator.start();
        if (listener != null) {
            listener.onBottomHeightChanged(getBarHeight());
        }
    }

    private void hideAttachBar(final Fragment attachBar) {
        // The listener is cleared through the field, but the fragment removed after the animation
        // is the parameter captured by the closure.
        this.attachBar.setListener(null);
        this.attachBar = null;
        attachButton.setActivated(false);
        final Animator animator = ObjectAnimator.ofFloat(getView(), "translationY", bottomBarHeight).setDuration(200);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (getActivity() != null) {
                    getFragmentManager().beginTransaction().remove(attachBar).commit();
                }

            }
        });
        animator.start();
        if (listener != null) {
            listener.onBottomHeightChanged(getBarHeight());
        }
    }

    /**
     * Когда сообщение, относительно нижней части фрагмента.
     * Если видна клавиатура -> убираем с клавиатурой
     * Если скрыт -> за экранную область
     */
    private void moveMessageBar() {
        // There are three outcomes. With the keyboard open the bar rises by keyboardOffset; with
        // it closed the bar is pushed down by bottomBarHeight; when hidden the whole bar height
        // goes off screen. For example, a 120px input row, a 600px container, keyboard closed and
        // no attachments give translation 600 and report 120.
        int translation = keyboardOpen ? -keyboardOffset : bottomBarHeight;
        if (hidden) {
            translation = getBarHeight();
        }
        Log.d("MessageBarFragment", "moveMessageBar " + translation + " isHide=" + hidden);
        if (getView() != null) {
            getView().setTranslationY(translation);
            if (listener != null) {
                listener.onBottomHeightChanged(hidden ? 0 : getBarHeight() + keyboardOffset);
            }
        }
    }

    /**
     * Changing the field alone would not resize anything. The layout params must change and
     * requestLayout must be called before the container takes the new height.
     */
    private void setBottomBarHeight(int height) {
        bottomBarHeight = height;
        bottomContainer.getLayoutParams().height = bottomBarHeight;
        // Call invalidate and requestLayout to apply the new height
        bottomContainer.invalidate();
        bottomContainer.requestLayout();
    }

    /**
     * Общая высота бара ввода сообщения
     */
    public int getBarHeight() {
        // Returns 0 before the views are bound. For example, a 120px row, a 600px container with a
        // panel open and a 200px attachment strip give 920. With the keyboard closed, no panel and
        // the same attachments, it gives 320.
        if (messageLayout == null) {
            return 0;
        } else {
            int height = messageLayout.getMeasuredHeight();
            if (keyboardOpen || smileBar != null || attachBar != null || hidden) {
                height = height + bottomContainer.getLayoutParams().height;
            }
            if (attachContainer.hasAttachments()) {
                height = height + attachContainer.getLayoutParams().height;
            }
            return height;
        }
    }

    /**
     * Panels are resized to match the keyboard.
     */
    @Override
    public void onKeyboardVisibilityChanged(boolean open, int newHeight) {
        Log.d("MessageBarFragment", "onKeyboardStateChanged isOpen=" + open + " keyboardHeight=" + newHeight);
        // When the state flips and the height differs, the container is resized so a panel opened
        // next matches the keyboard height.
        if (keyboardOpen != open && bottomBarHeight != newHeight) {
            setBottomBarHeight(newHeight);
        }
        // The offset is nonzero only when the state repeats, such as the keyboard resizing while
        // open. For example, open at 700 from closed with a height of 600 resizes the container to
        // 700 with offset 0; a later open at 750 gives offset 50.
        keyboardOffset = keyboardOpen == open ? newHeight - bottomBarHeight: 0;

        keyboardOpen = open;
        // перемещаем сообщение на клавиатуру
        if (attachBar == null && smileBar == null) {
            moveMessageBar();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Keyboard tracking runs only between onResume and onPause, and the attach and detach
        // calls are paired.
        if (keyboardProvider != null) {
            keyboardProvider.attach(getActivity(), this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (keyboardProvider != null) {
            keyboardProvider.detach();
        }
    }

    /**
     * Обработчик нажатия кнопки назад
     *
     * @return обработал данное действие или нет
     */
    public boolean handleBackPress() {
        // Returns false while the keyboard is open, which leaves the back press to the caller.
        // Otherwise it closes whichever panel is shown.
        boolean handle = false;

        // Добавляем проверку на открытую клавиатуру
        if (!keyboardOpen) {
            if (attachBar != null) {
                hideAttachBar(attachBar);
                handle = true;
            } else if (smileBar != null) {
                hideSmileBar(smileBar);
                handle = true;
            }
        }
        return handle;
    }

    /**
     * При нажатии на backspace удаляет символ перед курсором
     */
    @Override
    public void onBackspace(View view) {
        // Only a key-down DEL event is sent. The text field handles it as a soft-keyboard delete
        // before the cursor.
        KeyEvent event = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0,
                KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
        messageEdit.dispatchKeyEvent(event);
    }

    /**
     * Вставляет эмоджи в EditText
     *
     * @param emojicon Эмоджи, для вставки
     */
    @Override
    public void onEmojiSelected(com.rockerhieu.emojicon.emoji.Emojicon emojicon) {
        if (messageEdit == null || emojicon == null) {
            return;
        }
        // A backwards selection can have start greater than end. For example, 5..2 replaces the
        // range 2..5. A negative start means there is no cursor, so the emoji is appended instead.
        int start = messageEdit.getSelectionStart();
        int end = messageEdit.getSelectionEnd();
        if (start < 0) {
            messageEdit.append(emojicon.getEmoji());
        } else {
            messageEdit.getText().replace(Math.min(start, end),
                    Math.max(start, end), emojicon.getEmoji(), 0,
                    emojicon.getEmoji().length());
        }
    }

    /**
     * Генерирует событие стикера
     *
     * @param sticker Стикер, который был нажат
     */
    @Override
    public void onStickerSelected(Sticker sticker) {
        // Produces a STICKER event only; the input text is left untouched.
        MessageBarData data = new MessageBarData(MessageBarData.MessageBarAction.STICKER);
        data.setSticker(sticker);
        if (listener != null) {
            listener.onMessageEvent(data);
        }
    }

    /**
     * Обрабатывает нажатие на кнопку "Магазин"
     */
    @Override
    public void onStoreClicked() {
        MessageBarData data = new MessageBarData(MessageBarData.MessageBarAction.STORE);
        if (listener != null) {
            listener.onMessageEvent(data);
        }
    }

    @Override
    public void onPacketListRequested(SmileBarFragment.PacketsLoadedListener onAttachmentReadyListener) {
        // The panel's callback is passed through unchanged, so the host answers the panel
        // directly.
        Log.d("MessageBarFragment", "getPacketList1");
        if (listener != null) {
            Log.d("MessageBarFragment", "getPacketList2");
            listener.onPacketListRequested(onAttachmentReadyListener);
        }
    }

    /**
     * Передает запрос клиенту
     */
    @Override
    public void onStickerPacketSelected(String packetId, StickerFragment.StickersCallback callback) {
        if (listener != null) {
            listener.onStickerPacketSelected(packetId, callback);
        }
    }

    public void setMessageBarListener(MessageBarListener listener) {
        this.listener = listener;
    }

    public void addAttach(MessageBarAttachment attach) {
        // Before the view exists, attachments are queued in order. This path does not report a
        // height change to the listener.
        if (attachContainer != null) {
            attachContainer.addAttachment(attach);
            updateSendButton();
        } else {
            if (pendingAttaches == null) {
                pendingAttaches = new ArrayList<>();
            }
            pendingAttaches.add(attach);
        }
    }

    private void flushPendingAttaches() {
        // Runs only after attachContainer is bound, so each addAttach here goes straight into the
        // container. Nulling the field afterwards sends later calls the same way.
        for (MessageBarAttachment attach : pendingAttaches) {
            addAttach(attach);
        }
        pendingAttaches.clear();
        pendingAttaches = null;
    }

    /**
     * Взятие из коллекции прикрепленного файла и пересылка его в список сообщений
     *
     * @param attachment прикрепленный файл, ставящийся в очередь итемов на отправку
     */
    @Override
    public void onAttachmentReady(MessageBarAttachment attachment) {
        // Relies on the attach panel being open, since hideAttachBar uses the attachBar field.
        addAttach(attachment);
        hideAttachBar(attachBar);
    }

    @Override
    public void onSearchRequested() {
        MessageBarData data = new MessageBarData(MessageBarData.MessageBarAction.SEARCH);
        if (listener != null) {
            listener.onMessageEvent(data);
        }
    }

    public void hideMessageBar() {
        // hideMessageBar and showMessageBar only flip the flag; moveMessageBar applies the
        // matching translation and height.
        hidden = true;
        moveMessageBar();
    }

    public void showMessageBar() {
        hidden = false;
        moveMessageBar();
    }

    public String getInputText() {
        // Needs the view to be created, because it reads messageEdit directly.
        return messageEdit.getText().toString();
    }

    public interface MessageBarListener {
        /**
         * Высота нижней части message bar изменилась(например, появилась панель выбора стикеров и тд)
         * Высота может быть, как увеличиться, так и уменьшиться
         *
         * @param height новая высота
         */
        void onBottomHeightChanged(int height);

        /**
         * Произошло определенное действие на message bar(нажатие на эмоджи/стикер и тд).
         */
        void onMessageEvent(MessageBarData data);

        /**
         * Запрос на список паков
         */
        void onPacketListRequested(SmileBarFragment.PacketsLoadedListener onAttachmentReadyListener);

        /**
         * Выбор пака для показа
         */
        void onStickerPacketSelected(String packetId, StickerFragment.StickersCallback callback);
    }

    public interface TypingListener {
        void onTypingChanged(boolean typing);
    }

    /**
     * By default every feature is on, the counter is off and there is no initial text.
     */
    public static class Builder {
        private boolean canEmoji = true;
        private boolean canStickers = true;
        private boolean canPhoto = true;
        private boolean canVideo = true;
        private boolean canMap = true;
        private String text;
        private boolean withCounter = false;

        public Builder setCanEmoji(boolean canEmoji) {
            this.canEmoji = canEmoji;
            return this;
        }

        public Builder setCanStickers(boolean canStickers) {
            this.canStickers = canStickers;
            return this;
        }

        public Builder setCanPhoto(boolean canPhoto) {
            this.canPhoto = canPhoto;
            return this;
        }

        public Builder setCanVideo(boolean canVideo) {
            this.canVideo = canVideo;
            return this;
        }

        public Builder setCanMap(boolean canMap) {
            this.canMap = canMap;
            return this;
        }

        public Builder setText(String text) {
            this.text = text;
            return this;
        }

        public Builder setWithCounter(boolean withCounter) {
            this.withCounter = withCounter;
            return this;
        }

        public MessageBarFragment show(int viewContainer, FragmentManager manager) {
            return showWithTag(viewContainer, manager, "MessageBarFragment");
        }

        public MessageBarFragment showWithTag(int viewContainer, FragmentManager manager, String tag) {
            MessageBarFragment fragment = new MessageBarFragment();
            // The keys here must match the ones readArguments reads. The commit is asynchronous,
            // so the returned fragment has no view yet, and an attachment added now is queued
            // until onCreateView.
            Bundle args = new Bundle(7);
            args.putBoolean("can_emoji", canEmoji);
            args.putBoolean("can_stickers", canStickers);
            args.putBoolean("can_photo", canPhoto);
            args.putBoolean("can_video", canVideo);
            args.putBoolean("can_map", canMap);
            args.putString("text", text);
            args.putBoolean("with_counter", withCounter);
            fragment.setArguments(args);
            android.app.FragmentTransaction transaction = manager.beginTransaction();
            Fragment oldFragment = manager.findFragmentByTag(tag);
            // Removing a fragment with the same tag in the same transaction leaves only one bar
            // under that tag.
            if (oldFragment != null) {
                transaction.remove(oldFragment);
            }
            transaction.add(viewContainer, fragment, tag);
            transaction.commit();
            return fragment;
        }
    }
}
