/*
 * Holds one credited person of a programme as an immutable value: five strings set once by the
 * constructor and read back through getters. ProgramRequest.serialize reads all of them except
 * programId into its JSON array.
 */
package com.welvelia.android.tv.data.guide.request;

/**
 * A person credited on a programme of the guide.
 */
public class RequestParams {

    private final String programId;
    private final String lastName;
    private final String firstName;
    private final String function;
    private final String role;

    public RequestParams(String programId, String lastName, String firstName, String function, String role) {
        this.programId = programId;
        this.lastName = lastName;
        this.firstName = firstName;
        this.function = function;
        this.role = role;
    }

    public String getProgramId() {
        return programId;
    }

    public String getLastName() {
        return lastName;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getFunction() {
        return function;
    }

    public String getRole() {
        return role;
    }
}
