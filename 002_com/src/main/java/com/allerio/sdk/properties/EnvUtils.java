/*
 * Resolves the deployment environment: getEnv reads a variable name from the local properties,
 * takes its value from the OS environment or else a JVM system property, and fromString maps it to
 * an Env, falling back to the env entry in the local file.
 */
package com.allerio.sdk.properties;

import org.apache.commons.lang.StringUtils;

public final class EnvUtils {

    private static Env transformEnv(String envName) {
        if (StringUtils.isBlank(envName)) {
            return Env.UNKNOWN;
        }
        // Names are trimmed and upper-cased first, so " prod " gives PRO; FWS is folded into FAT
        // and PROD into PRO.
        if ("LPT".equals(envName.trim().toUpperCase())) {
            return Env.LPT;
        } else if ("FAT".equals(envName.trim().toUpperCase()) || "FWS".equals(envName.trim().toUpperCase())) {
            return Env.FAT;
        } else if ("UAT".equals(envName.trim().toUpperCase())) {
            return Env.UAT;
        } else if ("PRO".equals(envName.trim().toUpperCase()) || "PROD".equals(envName.trim().toUpperCase())) {
            return Env.PRO;
        }
        else if ("DEV".equals(envName.trim().toUpperCase())){
            return Env.DEV;
        }
        else if("LOCAL".equals(envName.trim().toUpperCase())){
            return Env.LOCAL;
        }else if("TOOLS".equals(envName.trim().toUpperCase())){
            return Env.TOOLS;
        }
        else {
            return Env.UNKNOWN;
        }
    }

    private static Env fromString(String env) {
        Env environment = transformEnv(env);
        if (environment == Env.UNKNOWN) {
            // 如果系统找不到，再次从配置文件读取env
            environment = transformEnv(PropertiesValue.getProperties(PropertiesInit.env));
            if (environment == Env.UNKNOWN) {
                // Thrown only when both the system value and the file value are blank or
                // unrecognised; the message shows the system value.
                throw new IllegalArgumentException(String.format("Env %s is invalid", env));
            }
        }
        return environment;
    }

    public static Env getEnv() { // 获取profile，通过ENV_KEY获取，默认 "env"
        // 通过配置文件获取环境变量key
        String ENV_KEY = PropertiesValue.getProperties(PropertiesInit.envKey, "env");

        // 通过系统参数获取变量值
        String env = System.getenv(ENV_KEY);
        if (StringUtils.isBlank(env)) {
            env = System.getProperty(ENV_KEY);
        }
        return fromString(env);
    }

}
