/*
 * Declares an empty final class with no fields or methods.
 */
package cn.ralbelio.whiteboard;

public final class PlanUMLActivity$$ExternalSyntheticBackport0 {
}
