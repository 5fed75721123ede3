package ifs.fnd.connect.views;

import java.util.ArrayList;

/**
 * Configuration instances.
 */
public class ConfigInstanceArray extends ArrayList<ConfigInstance> {
}
