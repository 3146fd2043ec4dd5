/*
 * Declares a Bean Validation constraint on plan type codes. The check itself runs in
 * PlanTypeValidator, which @Constraint names for every annotated field or parameter.
 */
package com.dorrerio.licensing.customValidation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * Usable on fields and parameters. Runtime retention lets the validator read it.
 */
@Target(
{ ElementType.FIELD, ElementType.PARAMETER })
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Constraint(validatedBy = PlanTypeValidator.class)
public @interface PlanTypeValidation {
  // Lists the accepted codes 0 and 1, so it must change together with the validator's check.
  String message() default "Invalid Plan Type : It should be either Pay As You Go(0) or Create Your Own Plan(1)";
  Class<?>[] groups() default {};
  Class<? extends Payload>[] payload() default {};
}
