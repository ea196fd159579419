/*
 * Integration test that runs a standalone TestDomain and checks, through InApps, how the business
 * model and the MariaDB table AppsSchemaTest are kept in step. The table is dropped before and
 * after the class, so each run starts and ends without it.
 */
package com.calvito.core.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import dravedor.os.test.TestDomain;

/**
 * The model's tables against MariaDB through BusinessModelManager; the layer package apps/lyrs
 * adds the table AppsSchemaTest (Code String 20, Qty Integer) to the ent layer.
 */
class BusinessModelManagerTest {
	static final String IN = InApps.class.getName();
	static TestDomain d;

	@BeforeAll
	static void start() throws Exception {
		d = new TestDomain("../settings/standalone");
		sql("drop table if exists AppsSchemaTest", null);
	}

	@AfterAll
	static void stop() throws Exception {
		sql("drop table if exists AppsSchemaTest", null);
		d.close();
	}

	static String run(String op, String arg) throws Exception {
		return (String) d.call(IN, "run", op, arg, null);
	}

	static String sql(String statement, String param) throws Exception {
		return (String) d.call(IN, "sql", statement, param);
	}

	static Object differences() throws Exception {
		// check answers a JSON object keyed by table name; null here means AppsSchemaTest has no
		// differences.
		return JSON.parseObject(run("check", null)).get("AppsSchemaTest");
	}

	@Test
	void theDatabaseFollowsTheModelOrTheUpdateCarriesTheDifferences() throws Exception {
		assertEquals("ok", run("updateModel", InApps.zip("lyrs")));
		assertNull(differences());

		// Changing Qty to varchar and storing a non-numeric text in it makes the database differ
		// from the model's Integer column.
		sql("alter table AppsSchemaTest modify Qty varchar(20)", null);
		sql("insert into AppsSchemaTest (Code, Qty) values ('a', ?)", "abc");
		assertEquals("[\"字段 Qty 类型不一致：数据库 varchar(20)，模型 Integer\"]", JSON.toJSONString(differences()));
		String refused = run("updateModel", null);
		// The refused update answers "!" plus the JSON map, so substring(1) strips the marker
		// before the comparison with check's result.
		assertEquals(differences(), JSON.parseObject(refused.substring(1)).get("AppsSchemaTest"));

		sql("drop table AppsSchemaTest", null);
		assertEquals("[\"数据库中缺少该表\"]", JSON.toJSONString(differences()));
		// sync creates the missing table again, after which check reports no entry for it.
		assertEquals("ok", run("sync", null));
		assertNull(differences());
		assertFalse(run("check", null).contains("AppsSchemaTest"));
	}
}
