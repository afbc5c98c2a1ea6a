/*
 * Shows the user agreement: onCreate reads the raw agreement resource into a string and renders it
 * as HTML in a scrollable text view. The screen closes only through the OK button, because the
 * back key is swallowed. Any failure while reading is logged, and the text view then keeps
 * whatever the layout gives it.
 */
package ru.alvatix.pro;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.InputStream;

/*************************************************************************************************************************/
/********************************************** ПРИМЕНЯЕМ СОГЛАШЕНИЕ ПОЛЬЗОВАТЕЛЯ ****************************************/
/**************************************************************************************************************************/
public class AgreementActivity extends AppCompatActivity {

    public AgreementActivity() {
    }// конец конструктора
    /*****************************************************************************************************************/
    /******************************************* НАЖИМАЕМ ПРИНЯТЬ ********************************************/
    /*****************************************************************************************************************/
    public void btAgreementOk_Click(View view){
        // Closing the screen returns to whatever started it; this handler is the only way out,
        // since onBackPressed does nothing.
        finish();
    }// конец btAgreementOk_Click
    /***************************************************************************************************************/
    /******************************************* БЛОКИРУЕМ КНОПКУ НАЗАД ********************************************/
    /***************************************************************************************************************/
    @Override
    public void onBackPressed() {}
    /*************************************************************************************************************/
    /************************************************* ЖЦ АКТИВИТИ *********************************************/
    /********************************************************************************************************/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.agreement_layout);
        // ТВ соглашения прокручиваемое:
        TextView tvAgreementText =  findViewById(R.id.tvAgreementText);
        // A scrolling movement method lets a long agreement scroll inside the text view itself,
        // with no surrounding scroll container.
        tvAgreementText.setMovementMethod(new ScrollingMovementMethod());
        // Делаем html форматирование
        try {
            Resources res = getResources();
            InputStream in_s = res.openRawResource(R.raw.agreement);
            // The buffer is sized from available(), and the loop keeps reading until read()
            // reports the end of the stream with -1.
            byte[] b = new byte[in_s.available()];
            while(in_s.read(b) != -1);
            in_s.close();
            // The bytes are decoded with the platform default charset.
            String rawAgreementText = new String(b);
            // TextView text as html
            tvAgreementText.setText(android.os.Build.VERSION.SDK_INT>= android.os.Build.VERSION_CODES.N ?  Html.fromHtml(rawAgreementText, Html.FROM_HTML_MODE_COMPACT) :  Html.fromHtml(rawAgreementText));
        }catch (Exception e){
            // Any exception from opening, reading or parsing ends here and is only logged under
            // the myLog tag, so the screen still opens.
            Log.e("myLog", "" + e.toString());
        }
    }// конец onCreate()
}// конец класса AgreementActivity
