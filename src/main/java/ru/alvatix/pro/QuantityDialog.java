package ru.alvatix.pro;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Bundle;
import android.text.Editable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

public class QuantityDialog extends DialogFragment {

    private final KeyboardView.OnKeyboardActionListener keyListener = new KeyboardView.OnKeyboardActionListener() {

        @Override
        public void onKey(int primaryCode, int[] keyCodes) {
            Editable text = quantityInput.getText();
            int start = quantityInput.getSelectionStart();
            // Apply the key to the EditText.
            if (primaryCode == 55005) {
                String inputValue = text.toString().trim();
                if (!inputValue.isEmpty()) listener.onQuantityEntered(inputValue);
                dismiss();
            } else if (primaryCode == 55006) {
                // Закрываем окно
                dismiss();
            }else if (primaryCode == Keyboard.KEYCODE_DELETE) {
                // Обрабатываем нажатие клавиши delete
                text.clear();
                editor = prefs.edit();
                editor.putString("edit_value", "0");
                editor.apply();
                quantityInput.setHint("0");
            } else if (primaryCode == 1) {
                text.insert(start, "1");
            } else if (primaryCode == 2) {
                text.insert(start, "2");
            } else if (primaryCode == 3) {
                text.insert(start, "3");
            } else if (primaryCode == 4) {
                text.insert(start, "4");
            } else if (primaryCode == 5) {
                text.insert(start, "5");
            } else if (primaryCode == 6) {
                text.insert(start, "6");
            } else if (primaryCode == 7) {
                text.insert(start, "7");
            } else if (primaryCode == 8) {
                text.insert(start, "8");
            } else if (primaryCode == 9) {
                text.insert(start, "9");
            } else if (primaryCode == 0) {
                text.insert(start, "0");
            } else {
                if (text != null) text.clear();
            }
            long eventTime = System.currentTimeMillis();
            KeyEvent event = new KeyEvent(eventTime, eventTime,
                    KeyEvent.ACTION_UP, primaryCode, 0, 0, 0, 0,
                    KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
            dialog.dispatchKeyEvent(event);
        }

        @Override
        public void onPress(int primaryCode) {

        }

        @Override
        public void onRelease(int primaryCode) {

        }

        @Override
        public void onText(CharSequence text) {

        }

        @Override
        public void swipeDown() {

        }

        @Override
        public void swipeLeft() {

        }

        @Override
        public void swipeRight() {

        }

        @Override
        public void swipeUp() {

        }
    };
    EditText quantityInput;
    String editValue;
    TextView productNameView; // название товара
    TextView priceView; // цена товара
    TextView stockView; // остаток товара
    QuantityListener listener; // слушатель новых значений свойства количество

    Dialog dialog; // диалог
    Window window; // окно диалога

    Keyboard keyboard; // клавиатура
    KeyboardView keyboardView; // клавиатуравью
    SharedPreferences prefs; // настройки
    SharedPreferences.Editor editor; // редактор настроек
    View dialogView; // вью диалога

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Удостоверимся, что класс Activity реализует интерфейс.
        try {
            listener = (QuantityListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement QuantityListener");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        prefs = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
        dialog = getDialog();
        window = dialog.getWindow();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if(prefs.getBoolean("multimode", false)) {
            dialogView = inflater.inflate(R.layout.dialog_quantity, container, false);
        } else {
            dialogView = inflater.inflate(R.layout.info_dialog, container, false);
            productNameView = dialogView.findViewById(R.id.tvProductName);
            priceView  = dialogView.findViewById(R.id.tvProductPrice);
            stockView = dialogView.findViewById(R.id.tvProductStock);
            productNameView.setText(prefs.getString("current_product_name", ""));
            priceView.setText(getString(R.string.price, prefs.getString("current_product_price", "")));
            stockView.setText(getString(R.string.stock, prefs.getString("current_product_stock", "")));
        }

        DisplayMetrics dm = new DisplayMetrics();
        window.getWindowManager().getDefaultDisplay().getMetrics(dm);
        dialogView.setMinimumWidth(dm.widthPixels);
        window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE;
        window.setAttributes(layoutParams);

        quantityInput = dialogView.findViewById(R.id.etQuantity);
        editValue = prefs.getString("edit_value", "0");
        quantityInput.setHint(editValue);

        keyboard = new Keyboard(getActivity(), R.xml.keyboard);
        keyboardView = dialogView.findViewById(R.id.keyboardview);
        keyboardView.setKeyboard(keyboard);
        keyboardView.setPreviewEnabled(false);
        keyboardView.setOnKeyboardActionListener(keyListener);

        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        return dialogView;
    }

    // Интерфейс для обработки выбора
    public interface QuantityListener {
        void onQuantityEntered(String quantity);
    }

}
