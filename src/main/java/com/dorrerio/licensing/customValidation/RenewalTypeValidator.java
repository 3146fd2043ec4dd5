/*
 * Bean Validation check for fields marked RenewalTypeValidation: a String passes only when it
 * equals one of two fixed words.
 */
package com.dorrerio.licensing.customValidation;

import java.util.Arrays;
import java.util.List;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public class RenewalTypeValidator implements ConstraintValidator<RenewalTypeValidation, String> 
{
  @Override
  public boolean isValid(String value, ConstraintValidatorContext context) 
  {    
    List<String> renewalTypes = Arrays.asList("increment", "limit");       
    // The match is exact and case-sensitive, so "Limit" fails, and a null value fails because it
    // is not in the list.
    return renewalTypes.contains(value);   
  }
}
