package config

/** The pattern whose first group is the NR state name in the text of a service state. */
class NrStateConfig(val nrStatePattern: String = " nrState=(\\w+)")
