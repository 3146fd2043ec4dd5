/*
 * Jackson deserializer that reads the current JSON number as a short and turns it into a
 * DiscountTypeEnum through fromCode.
 */
package com.dorrerio.licensing.deserializer;

import com.dorrerio.licensing.enums.DiscountTypeEnum;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

/**
 * <p/>
 * Deserializer for DiscountTypeEnum Type from its short code.
 */
public class DiscountTypeEnumDeserializer extends JsonDeserializer<DiscountTypeEnum> 
{

  @Override
  public DiscountTypeEnum deserialize(JsonParser p, DeserializationContext ctxt) throws IOException 
  {
    // Jackson throws here if the token is not a number or falls outside the short range, for
    // example 40000.
    short code = p.getShortValue();
    return DiscountTypeEnum.fromCode(code);
  }
}
