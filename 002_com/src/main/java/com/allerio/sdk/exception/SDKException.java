/*
 * Checked exception whose message is "code:message"; the SDKCode constructor builds it from the
 * constant, e.g. HAVENOCONNECT gives "SDK10202:" followed by its description.
 */
package com.allerio.sdk.exception;

public class SDKException extends Exception
{
    private SDKCode sdkCode;

    public SDKException(){
        super();
    }

    public SDKException(String code,String errormsg){
        super(code+":"+errormsg);
    }

    public SDKException(String code,String errormsg,Throwable t){
        super(code+":"+errormsg, t);
    }

    public SDKException(Throwable t){
        super(t);
    }

    public SDKException(SDKCode sdkCode){
        super(sdkCode.getCode()+":"+sdkCode.getDescription());
        this.sdkCode = sdkCode;
    }
}
