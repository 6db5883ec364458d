/*
 * Keeps per-question ratings with parallel "submitted" flags plus a free-text note. setRate stores
 * one value and marks its slot, while setSubmited marks every slot and clears the note.
 */
package com.calvitia.ui.models.internal;

@SuppressWarnings("unused")
public class FeedbackItem{

    private Float[] rates;
    private Boolean[] submitted;
    private String tellUsMore;

    public FeedbackItem(int rateSize) {
        rates = new Float[rateSize];
        submitted = new Boolean[rateSize];
        // Every slot starts at rating 0 and unsubmitted, so getRate and isChanged never return
        // null for an index inside the array.
        for (int i=0; i<rateSize; i++){
            rates[i] = 0.0f;
            submitted[i] = false;
        }
        tellUsMore = "";
    }

    public void setRate(int index, float value){
        // An index at or past the array size is ignored, leaving both the rating and its flag
        // unchanged.
        if (index >= rates.length){
            return;
        }

        rates[index] = value;
        submitted[index] = true;
    }

    public int getRateSize(){
        return rates.length;
    }

    public float getRate(int index){
        return rates[index];
    }

    public void setTellUsMore(String tellUsMore){
        this.tellUsMore = tellUsMore;
    }

    public void setSubmited(){
        for (int i=0; i<submitted.length; i++){
            submitted[i] = true;
        }
        tellUsMore = "";
    }

    public Boolean isChanged(int index){
        return submitted[index];
    }

    public String getTellUsMore(){
        return tellUsMore;
    }
}
