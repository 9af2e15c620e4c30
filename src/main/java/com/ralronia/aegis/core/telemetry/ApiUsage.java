package com.ralronia.aegis.core.telemetry;

/**
 * How many times one public SDK method was called since the last upload.
 */
public class ApiUsage {
    private final String className;
    private final String methodName;
    /**
     * count is a public field, while the names are reached through getters.
     */
    public final int count;

    public ApiUsage(String className, String methodName, int count) {
        this.className = className;
        this.methodName = methodName;
        this.count = count;
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }
}
