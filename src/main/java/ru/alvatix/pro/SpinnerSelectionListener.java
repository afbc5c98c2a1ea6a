/*
 * Relays the pricelist spinner's choice back to ClientsViewerActivity by writing the selected
 * position into its selectedPricelistIndex field. applyClientSelection then reads that field when
 * the dialog is confirmed.
 */
package ru.alvatix.pro;

import android.view.View;
import android.widget.AdapterView;

/**************************************************************************************************************************************/
/*************************************** Обрабатываем нажатие из спинера на изменение прайст-листа ********************************/
/*************************************************************************************************************************************/
class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {

    final ClientsViewerActivity activity;

    SpinnerSelectionListener(ClientsViewerActivity activity) {
        this.activity = activity;
    }// конец конструктора

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The spinner position is stored as is and later used as the pricelist index for
        // queryPricelist and setPriceFromIndex.
        activity.selectedPricelistIndex = position;
    }// конец onItemSelected()

    /**
     * Clearing the selection keeps the previous index.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {}
    /*********************************************************************************************************************************/
}
