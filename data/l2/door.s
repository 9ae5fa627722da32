8door=door+1
9door=2
4城门已破，杀出重围！,2000,false
^3
2
a
