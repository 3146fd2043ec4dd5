/*
 * Declares a constraint annotation for subscription codes on fields and parameters. It is kept at
 * runtime so Bean Validation can find it, and it is checked by SubscriptionTypeValidator, which
 * accepts 0 to 2.
 */
package com.dorrerio.licensing.customValidation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

@Target(
{ ElementType.FIELD, ElementType.PARAMETER })
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Constraint(validatedBy = SubscriptionTypeValidator.class)
public @interface SubscriptionTypeValidation {
  String message() default "Invalid Subscription Type : It should be either Free Trail(0),pro(1) or Enterprise(2)";
  // Bean Validation requires every constraint annotation to declare groups and payload, even when
  // they are left empty.
  Class<?>[] groups() default {};
  Class<? extends Payload>[] payload() default {};
}
