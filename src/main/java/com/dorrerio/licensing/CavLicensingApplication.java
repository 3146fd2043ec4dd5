/*
 * Boots the licensing service as a Spring Boot application with annotation-driven transaction
 * management. It runs either standalone through main or inside an external servlet container
 * through the configure override.
 */
package com.dorrerio.licensing;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.servlet.support.SpringBootServletInitializer;
import org.springframework.transaction.annotation.EnableTransactionManagement;

@EnableTransactionManagement
@SpringBootApplication
// extending SpringBootServletInitializer allows deployment to an external servlet container
public class CavLicensingApplication extends SpringBootServletInitializer{

	public static void main(String[] args) {
		// Starts the embedded container, with component scanning rooted at this class's package so
		// the controllers and services beneath it are found.
		SpringApplication.run(CavLicensingApplication.class, args);
	}
	
	// registers this application as the source when started by an external servlet container
	protected SpringApplicationBuilder configure(SpringApplicationBuilder application) {
		return application.sources(CavLicensingApplication.class);
	}


}
