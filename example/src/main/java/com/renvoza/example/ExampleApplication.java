/*
 * Spring Boot app whose root endpoint prints the current request's login id, role names (cn) and
 * branch names as plain text, each list joined with commas. All three values are read from
 * RenvozaUserRoleContext. The scan base com.renvoza also takes in the com.renvoza.bcuser package.
 */
package com.renvoza.example;

import com.renvoza.bcuser.Branch;
import com.renvoza.bcuser.LdapInfo;
import com.renvoza.bcuser.RenvozaUserRole;
import com.renvoza.bcuser.RenvozaUserRoleContext;

import java.util.stream.Collectors;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 示例业务系统：扫描com.renvoza，首页显示当前用户
 */
@SpringBootApplication(scanBasePackages = "com.renvoza")
@RestController
public class ExampleApplication {

	public static void main(String[] args) {
		SpringApplication.run(ExampleApplication.class, args);
	}

	@GetMapping(value = "/", produces = "text/plain;charset=UTF-8")
	public String index() {
		RenvozaUserRole userRole = RenvozaUserRoleContext.getUserRole();
		return "user: " + userRole.getUser().getLoginid()
				+ "\nroles: " + userRole.getRoles().stream().map(LdapInfo::getCn).collect(Collectors.joining(", "))
				+ "\nbranches: " + userRole.getBranch().stream().map(Branch::getName).collect(Collectors.joining(", "));
	}
}
