/*
 * Backs SubscriptionTypeValidation: a Short passes only in the range 0 to 2, which matches the
 * three codes named in its message.
 */
package com.dorrerio.licensing.customValidation;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public class SubscriptionTypeValidator implements ConstraintValidator<SubscriptionTypeValidation, Short>
{
  @Override
  public boolean isValid(Short value, ConstraintValidatorContext context) 
  {    
    if(value >= 0 && value <= 2)
     return true;
    else
     return false;
  }
}
