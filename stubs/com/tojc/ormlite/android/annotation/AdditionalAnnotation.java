// Stand-in for ormlite-content-provider's AdditionalAnnotation (com.tojc.ormlite.android.annotation,
// not served by any registry). Contract names the class whose constants (AUTHORITY,
// CONTENT_URI_PATH, CONTENT_URI_PATTERN_MANY/ONE, MIMETYPE_NAME/TYPE) describe how a persisted
// class is reached through the content provider.
package com.tojc.ormlite.android.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public class AdditionalAnnotation {

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface Contract {
        String contractClassName() default "";
    }
}
