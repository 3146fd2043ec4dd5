/*
 * Bean Validation check for fields marked PlanTypeValidation: a Short passes only when it is 0 or
 * 1.
 */
package com.dorrerio.licensing.customValidation;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public class PlanTypeValidator implements ConstraintValidator<PlanTypeValidation, Short>
{
  @Override
  public boolean isValid(Short value, ConstraintValidatorContext context) 
  {    
    if(value >= 0 && value <= 1)
      return true;
    else
      return false;
  }
}
