/*
 * Opens a full-screen ZXing camera scanner and returns the first non-empty code it decodes to the
 * caller as the qr_code extra with RESULT_OK. On Android M and later, onCreate and onResume check
 * the camera permission, and the automatic request is made at most once through
 * permissionRequested. onRequestPermissionsResult reports the outcome, and after a refusal the
 * system still lets the app explain, it shows a rationale dialog whose OK asks again. Each resume
 * with permission attaches the result handler and starts the camera, and onPause and onDestroy
 * stop it, so the camera runs only while the screen is in front.
 */
package ru.alvatix.pro;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**************************************************************************************************************************/
/********************************************** ПРИМЕНЯЕМ СКАНЕР QR КОДА *****************************************************/
/*************************************************************************************************************************/
public class BarcodeActivity extends AppCompatActivity implements ZXingScannerView.ResultHandler {
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private ZXingScannerView scannerView;
    // The camera permission is asked once per screen, so a refusal does not bring the request back
    // on every resume.
    private boolean permissionRequested;

    public BarcodeActivity() {
    }// коеец конструктора

    /***************************************************************************************************************************/
    /************************************************************* ПОЛУЧАЕМ РАЗРЕШЕНИЕ ****************************************/
    /**************************************************************************************************************************/
    private boolean hasCameraPermission() {
        // The application context is enough for a permission check; the result is compared against
        // PERMISSION_GRANTED rather than treated as a boolean.
        int result = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA);
        return result == PackageManager.PERMISSION_GRANTED;
    }// конец hasCameraPermission()
    /*********************************************************************************************************************************/
    /******************************************** РЕКВЕСТ РАЗРЕШЕНИЯ ИЗ ДАННЫХ РАЗРЕШЕНИЯ **********************************/
    /*********************************************************************************************************************************/
    private void requestPermissionFromRationale(DialogInterface dialog,int which){
        // The activity's own requestPermissions exists only from Android M, hence the version
        // guard; the dialog and button arguments are not used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // Request code 1 is the one onRequestPermissionsResult checks. This path does not
            // consult permissionRequested, so the rationale's OK can ask again after the single
            // automatic request.
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);         }
    }// конец requestPermissionFromRationale
    /**************************************************************************************************************************/
    /********************************************** РЕКВЕСТ РАЗРЕШЕНИЯ ************************************************************/
    /***************************************************************************************************************************/
    private void requestCameraPermission() { if (!permissionRequested) { permissionRequested = true; ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.CAMERA}, 1); }     }// конец requestCameraPermission()
    /******************************************************************************************************************************/
    /********************************************* ЕСЛИ НЕТ РАЗРЕШЕНИЯ - ПОКАЗЫВАЕМ РАЦИОНАЛЬНАЯ беседу *********************/
    /******************************************************************************************************************************/
     private void showPermissionRationale(DialogInterface.OnClickListener clickListener) {
        // The dialog explains why the camera is needed; only the positive button runs the given
        // listener, and Cancel just closes the dialog with no further request.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Для сканирования QR-кода Необходимо дать разрешение доступа к камере") // сообщение
                 .setPositiveButton("OK", clickListener) // кнопка ОК
                 .setNegativeButton("Отмена", null); // кнопка ОТМЕНА

         AlertDialog alert = builder.create(); alert.show(); // запускаем диалоговое окно.
    }// конец showPermissionRationale()

    /***************************************************************************************************************************/
    /************************************************************* ЖЦ АКТИВИТИ *************************************************/
    /********************************************************************************************************************************/
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);

        // The scanner view fills the whole screen; it is created here, but the camera itself
        // starts only in onResume.
        scannerView = new ZXingScannerView(this);
        setContentView(scannerView); // отрисовываем сканер

        // Below Android M permissions are granted at install, so no check or request is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // в зависимости от версии системы проверяем разрешение:
            if (hasCameraPermission()) {
                // With permission already granted only a toast is shown; scanning starts in
                // onResume, which follows onCreate.
                Toast.makeText(getApplicationContext(), "Разрешение получено", Toast.LENGTH_LONG).show();
            } else { requestCameraPermission(); }
        }
    }//конец onCreate()
    /*************************************************************************************************************************/
    /************************************************ ДЕСТРУКТОР АКТИВИТИ ************************************************/
    /********************************************************************************************************************************/
    @Override public void onDestroy(){
        super.onDestroy();
        // Stops the camera in case it is still running when the activity is destroyed.
        scannerView.stopCamera();
    }// конец onDestroy()
    /**************************************************************************************************************************/
    /************************************************* ПОЛУЧАЕМ РЕЗУЛЬТАТ запроса РАЗРЕШЕНИЯ *********************************/
    /****************************************************************************************************************************/
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only request code 1 is handled, and both request paths use it; an empty grantResults
        // array is ignored.
        if (requestCode == 1) { // отправляем сообщение в зависимости от резулита
            if (grantResults.length > 0) {
                 boolean  cameraAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (cameraAccepted){// разрешение получено

                    Toast.makeText(getApplicationContext(), "Сканирование доступно", Toast.LENGTH_LONG).show();
                }// конец if
                else { // получена отмена

                    // A refusal only reports that scanning is unavailable; the screen stays open
                    // with no camera running.
                    Toast.makeText(getApplicationContext(), "Сканирование недоступно, не получено разрешение от пользователя", Toast.LENGTH_LONG).show();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // This check is true when the user refused but may still be asked, so the
                        // explanation dialog is offered only then; otherwise nothing more happens.
                        if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                            // The lambda only forwards to requestPermissionFromRationale, which
                            // runs when the user taps OK.
                            showPermissionRationale((dialog, which) -> requestPermissionFromRationale(dialog, which));
                        }// конец if
                    }// конец if
                }// конец else
            }// конец if
        }// конец if
    }// конец onRequestPermissionsResult()

    /*************************************************************************************************************************/
    /************************************************************* ЖЦ АКТИВИТИ *****************************************/
    /***********************************************************************************************************************/
    @Override
    public void onResume() {
        super.onResume();

        // The camera starts on every resume, including the return from the permission dialog.
        // Granting therefore starts scanning without recreating the activity. Without permission
        // the request is made only once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (hasCameraPermission()) {
                if (scannerView == null) {
                    scannerView = new ZXingScannerView(this);
                    setContentView(scannerView);
                }// конец if

                // The result handler is set again on each resume before the camera starts, so
                // decoded codes reach handleResult.
                scannerView.setResultHandler(this);
                // startCamera opens the device camera and starts the preview that the scanner
                // decodes.
                scannerView.startCamera();

            } else {
                // Because permissionRequested guards this call, it does not repeat the request
                // that onCreate already made.
                requestCameraPermission();
            }// конец else
        }// конец if

    }// конец onResume()

    @Override
    public void onPause() {
        super.onPause();
        // The camera is released while the screen is in the background; onResume starts it again.
        scannerView.stopCamera();
    }// конец onPause()
    /********************************************************************************************************************************/
    /*********************************************** СКАНЕР УСПЕШНО СЧИТАЛ КОД ****************************************************/
    /***********************************************************************************************************************/
    @Override
    public void handleResult(Result result) {
        String code = result.getText();// получаем строку с номером
        // если строка не пустая:
        if(!code.isEmpty()){
            scannerView.resumeCameraPreview(this);
            // The code travels back in an empty intent under the key qr_code, and the caller reads
            // it from its activity result; an empty code leaves the screen open.
            Intent intent = new Intent(); // отправляем интент обратно
            intent.putExtra("qr_code", code);
            setResult(Activity.RESULT_OK, intent);
            // finish delivers the result set just before to the activity that started this one.
            finish();
        }// конец if

    }// конец handleResult()
    /****************************************************************************************************************************/
}
/******************************************************************************************************************************/
