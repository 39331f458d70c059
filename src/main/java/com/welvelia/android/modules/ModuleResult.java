/*
 * Mutable holder for a module's outcome, either OK or ERROR. The status given at construction can
 * be replaced later, and null is not rejected.
 */
package com.welvelia.android.modules;

public class ModuleResult {

    private ResultStatus status;

    public ModuleResult(ResultStatus status) {
        this.setStatus(status);
    }

    public void setStatus(ResultStatus status) {
        this.status = status;
    }

    public ResultStatus getStatus() {
        return status;
    }

     public enum ResultStatus {
        /**
         * Ok result status.
         */
        OK,
        /**
         * Error result status.
         */
        ERROR
    }

}
