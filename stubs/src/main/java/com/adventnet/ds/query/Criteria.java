/*
 * Stand-in for the server framework's Criteria: the code passes only null (every row), so it holds nothing.
 */
package com.adventnet.ds.query;

public class Criteria {
}
