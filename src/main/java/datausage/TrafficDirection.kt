/*
 * Receive or transmit; TX moves InterfaceStats' column index up by eight.
 */
package datausage

enum class TrafficDirection { RX, TX }
