/*
 * Holds a named action and its arguments in the order they were added, and splits them by
 * direction: getOutputArguments collects the OUT ones, while createInputArguments pairs caller
 * values with the IN ones.
 */
package com.welvelia.android.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class Action implements Serializable {

    /** Serial version UID. */
    private static final long serialVersionUID = 1L;

    /** The tag used for log purposes. */
    private static final String TAG = Action.class.getSimpleName();

    private String name;

    private final List<Argument> arguments = new LinkedList<Argument>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void addArgument(Argument arg) {
        arguments.add(arg);
    }

    /**
     * Builds a new list on each call; an argument whose direction is null lands neither in this
     * list nor in the input pairs.
     */
    public List<Argument> getOutputArguments() {
        List<Argument> results = new LinkedList<Argument>();
        for (Argument a : arguments) {
            if (a.getDirection() == Argument.Direction.OUT) {
                results.add(a);
            }
        }
        return results;
    }

    /**
     * Values go to IN arguments by position: with arguments A IN, B OUT, C IN and values x, y, z
     * the result is (A,x), (C,y); with only x it is just (A,x).
     */
    public List<NameValuePair> createInputArguments(String... values) {
        List<NameValuePair> args = new ArrayList<NameValuePair>(values.length);
        int i = 0;
        for (Argument arg : arguments) {
            if (arg.getDirection() == Argument.Direction.IN) {
                if (i < values.length) {
                    args.add(new NameValuePair(arg.getName(), values[i]));
                    i++;
                }
            }
        }
        if (i < values.length) {
            // values beyond the input arguments are ignored
        }
        return args;
    }
}
