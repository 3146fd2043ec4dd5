/*
 * Thin service that saves and lists plan templates by handing each call straight to
 * PlanTemplateRepository. It logs at trace before each repository call and at debug afterwards,
 * and getAll writes the whole fetched list into the debug log, so large tables produce large log
 * lines.
 */
package com.dorrerio.licensing.services;

import com.dorrerio.licensing.entity.PlanTemplate;
import com.dorrerio.licensing.repository.PlanTemplateRepository;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PlanTemplateServiceImpl implements PlanTemplateService {

  private static final Logger logger = LogManager.getLogger(PlanTemplateServiceImpl.class);

  @Autowired PlanTemplateRepository planTemplateRepository;

  @Override
  public void saveAll(List<PlanTemplate> planTemplateList) {
    logger.trace("Save all the plan template.");
    planTemplateRepository.saveAll(planTemplateList);
  }

  @Override
  public List<PlanTemplate> getAll() {
    logger.trace("Finding all the plan template repository.");
    List<PlanTemplate> planTemplateList = planTemplateRepository.findAll();
    logger.debug("Find all the plan template repository: {}.", planTemplateList);
    return planTemplateList;
  }
}
