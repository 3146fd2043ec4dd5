/*
 * Bean Validation check for fields marked InvoiceStatusValidation: a Short passes only when it is
 * 0, 1 or 2.
 */
package com.dorrerio.licensing.customValidation;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public class InvoiceStatusValidator implements ConstraintValidator<InvoiceStatusValidation, Short>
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
