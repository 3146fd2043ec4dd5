package com.dorrerio.licensing.services;

import com.dorrerio.licensing.entity.PlanTemplate;

import java.util.List;

/**
 * This interface PlanTemplateService contains methods related to save a list
 * of plan templates and fetch all the plan templates.
 * 
 */
public interface PlanTemplateService {

    /**
     * This method saves all the plans in database.
     * 
     * @param planTemplateList list of plan templates
     */
    public void saveAll(List<PlanTemplate> planTemplateList);

    /**
     * This method fetches all the plan templates from database.
     * 
     * @return list of plan templates.
     */
    public  List<PlanTemplate> getAll();

}
