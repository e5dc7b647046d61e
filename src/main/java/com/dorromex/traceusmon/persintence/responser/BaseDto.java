package com.dorromex.traceusmon.persintence.responser;

/**
 * The envelope fields of every server reply: status (1 = success) and msg.
 */
public class BaseDto {

    private int status;
    private String msg;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
