package com.torbedor.monitor;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds rules in insertion order. Each lookup returns the first rule of the matching type, or null
 * when none matches.
 */
public class RuleRegistry {
	public enum RuleType {
		/**
		 * 文件排除
		 */
		FileIgnore,
		/**
		 * 文件计数
		 */
		FileListCount,
		/**
		 * 上报文件
		 */
		FileList,
		/**
		 * 文件大小受限
		 */
		FileListLimitSize, 
		/**
		 * 文件类型受限
		 */
		FileListLimitExt,
		/**
		 * 文件大小和类型受限
		 */
		FileListLimitSizeExt;

		/**
		 * Maps codes 0 to 5 to the constants in declaration order. Any other code gives null, so
		 * callers must handle null.
		 */
		public static RuleType fromCode(int code) {
			switch (code) {
			case 0:
				return FileIgnore;
			case 1:
				return FileListCount;
			case 2:
				return FileList;
			case 3:
				return FileListLimitSize;
			case 4:
				return FileListLimitExt;
			case 5:
				return FileListLimitSizeExt;
			default:
				return null;
			}
		}
	}

	public static class Rule {
		public String key;
		/**
		 * 匹配串
		 */
		public String path;
		public RuleType type;
		public int limit;
	}

	private List<Rule> rules;

	public RuleRegistry() {
		rules = new ArrayList<Rule>();
	}

	public Rule findLimitExtRule(String key) {
		for (Rule rule : rules) {
			// Patterns are compared with equals, so matching is exact and case-sensitive. A rule
			// of this type with a null path throws here.
			if (rule.type == RuleType.FileListLimitExt && rule.path.equals(key)) {
				return rule;
			}
		}
		return null;
	}

	public Rule findLimitSizeRule(String key) {
		for (Rule rule : rules) {
			if (rule.type == RuleType.FileListLimitSize && rule.path.equals(key)) {
				return rule;
			}
		}
		return null;
	}

	public Rule findLimitSizeExtRule(String key) {
		for (Rule rule : rules) {
			if (rule.type == RuleType.FileListLimitSizeExt && rule.path.equals(key)) {
				return rule;
			}
		}
		return null;
	}
	
	public Rule findListRule(String key) {
		for (Rule rule : rules) {
			if (rule.type == RuleType.FileList && rule.path.equals(key)) {
				return rule;
			}
		}
		return null;
	}

	public Rule findCountRule(String key) {
		for (Rule rule : rules) {
			if (rule.type == RuleType.FileListCount && rule.path.startsWith(rule.path)) {
				return rule;
			}
		}
		return null;
	}

	public void addRule(Rule rule) {
		rules.add(rule);
	}

}
