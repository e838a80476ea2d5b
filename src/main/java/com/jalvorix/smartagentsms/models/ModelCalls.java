package com.jalvorix.smartagentsms.models;

/**
 * One call as Adapters/CallsAdapter shows it.
 */
public class ModelCalls {

    private String name, number, duration, date;

    public ModelCalls(String name, String number, String duration, String date) {
        this.name = name;
        this.number = number;
        this.duration = duration;
        this.date = date;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public String getDuration() {
        return duration;
    }

    public String getDate() {
        return date;
    }
}
