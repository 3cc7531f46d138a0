package nz.co.meldavia.android.test;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a member whose visibility is wider than it needs to be, so that it can be used in tests.
 */
@Retention(RetentionPolicy.CLASS)
public @interface VisibleForTesting {
}
