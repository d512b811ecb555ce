/*
 * Wraps another commons-cli2 Validator and only hands it the argument list when the list holds an
 * even number of values, throwing InvalidArgumentException for odd counts; e.g. four URLs are
 * delegated, three fail, and an empty list is delegated as well.
 */
package com.privavik.pulse2.tools.brandinstalls;

import java.util.List;

import org.apache.commons.cli2.validation.InvalidArgumentException;
import org.apache.commons.cli2.validation.Validator;

public class PairValidator implements Validator {

    private final Validator delegate;

    public PairValidator(Validator delegate) {
        this.delegate = delegate;
    }

    public void validate(List args) throws InvalidArgumentException {
        if (args.size() % 2 == 0) {
            delegate.validate(args);
        } else {
            throw new InvalidArgumentException("Expected pairs of arguments");
        }
    }
}
