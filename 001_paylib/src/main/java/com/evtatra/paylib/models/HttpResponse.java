/*
 * Plain mutable holder for an HTTP result; statusCode starts at 0 and body stays null until a
 * setter runs.
 */
package com.evtatra.paylib.models;

public class HttpResponse {
    private int statusCode = 0;
    private String body;

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }


}
